/*
 * Stand-in for the game's native side of face tracking (a Robolectric shadow; the C++ game is not
 * rebuilt): keeps the shared buffer and prints each result's count and slots 80-90.
 */
package host;

import com.evvito.voicevideo.MediapipeFaceLandmark;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediapipeFaceLandmark.class)
public class ShadowMediapipeFaceLandmark {
  public static FloatBuffer buffer;
  /** The blendshape count of each result. */
  public static final List<Integer> results = new ArrayList<>();

  @Implementation
  protected static void nativeCacheDirectBuffer(FloatBuffer floatBuffer) {
    buffer = floatBuffer;
  }

  @Implementation
  protected static void nativeOnResult(int numBlendshape) {
    StringBuilder slots = new StringBuilder();
    for (int i = 80; i <= 90; i++) {
      slots.append(' ').append(buffer.get(i));
    }
    System.out.println("[native] result: " + numBlendshape + " blendshapes, slots 80-90:" + slots);
    results.add(numBlendshape);
  }
}

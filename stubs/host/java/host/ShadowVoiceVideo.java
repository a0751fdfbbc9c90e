/*
 * Stand-in for the game's native side of VoiceVideo (a Robolectric shadow; the C++ game is not
 * rebuilt): prints and keeps each event that Java dispatches, and answers 0 (handled).
 */
package host;

import com.evvito.voicevideo.ErrorCode;
import com.evvito.voicevideo.VoiceVideo;
import com.evvito.voicevideo.VoiceVideoEvent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VoiceVideo.class)
public class ShadowVoiceVideo {
  /** "EVENT ERROR data", one an event. */
  public static final List<String> events = new ArrayList<>();

  @Implementation
  protected static int nativeDispatchCustomEvent(int eventOrdinal, int errorOrdinal, String data) {
    String event = (VoiceVideoEvent.values()[eventOrdinal].name() + " " + ErrorCode.values()[errorOrdinal].name() + " " + data).trim();
    System.out.println("[native] event " + event);
    events.add(event);
    return 0;
  }
}

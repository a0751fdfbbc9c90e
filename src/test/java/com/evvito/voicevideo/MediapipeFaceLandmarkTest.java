/*
 * Checks the face-landmark bridge under Robolectric: start binds the front camera through CameraX
 * and stop closes it, a landmarker result fills the shared float buffer, frames get closed whether
 * or not a landmarker exists, and the landmarker is rebuilt only for a new model path. Private
 * statics are read, written and called through ReflectionHelpers. ShadowMediapipeFaceLandmark
 * holds the buffer handed to native and the results reported.
 */
package com.evvito.voicevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.util.Size;

import androidx.camera.core.CameraState;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

import host.Cameras;
import host.ShadowMediapipeFaceLandmark;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MediapipeFaceLandmarkTest {
  private AppActivity activity;
  private FloatBuffer buffer;

  @Before
  public void launch() {
    activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    buffer = FloatBuffer.allocate(128);
    ReflectionHelpers.setStaticField(MediapipeFaceLandmark.class, "floatBuffer", buffer);
    ShadowMediapipeFaceLandmark.buffer = buffer;
    ShadowMediapipeFaceLandmark.results.clear();
  }

  private static Object field(String name) {
    return ReflectionHelpers.getStaticField(MediapipeFaceLandmark.class, name);
  }

  /**
   * Polls up to 100 times at 50 ms, about 5 seconds, idling the main looper each round until
   * camera 0 reaches the wanted state. It returns the last state seen, or null if there was none.
   * Camera 0 is the front camera, since it is the only one each caller adds.
   */
  private static CameraState.Type awaitFrontCamera(ProcessCameraProvider provider, CameraState.Type type) throws Exception {
    CameraState.Type now = null;
    for (int i = 0; i < 100 && now != type; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      CameraState state = provider.getAvailableCameraInfos().get(0).getCameraState().getValue();
      now = state == null ? null : state.getType();
    }
    return now;
  }

  @Test
  public void startBindsTheFrontCameraWithTheGivenModelAndStopUnbindsIt() throws Exception {
    Cameras.add(RuntimeEnvironment.getApplication(), "1", CameraCharacteristics.LENS_FACING_FRONT, new Size(640, 480));
    VoiceVideo.setCameraFps(24);
    MediapipeFaceLandmark.start("models/face.task");
    ProcessCameraProvider provider = ProcessCameraProvider.getInstance(activity).get(10, TimeUnit.SECONDS);
    assertEquals(CameraState.Type.OPEN, awaitFrontCamera(provider, CameraState.Type.OPEN));
    assertEquals("models/face.task", field("faceLandmarkerModelPath"));
    // start replaced launch's heap buffer with a direct one, and the field and the shadow share
    // it.
    assertTrue(ShadowMediapipeFaceLandmark.buffer.isDirect());
    assertSame(ShadowMediapipeFaceLandmark.buffer, field("floatBuffer"));
    MediapipeFaceLandmark.stop();
    assertEquals(CameraState.Type.CLOSED, awaitFrontCamera(provider, CameraState.Type.CLOSED));
    assertNull(field("cameraProvider"));
  }

  @Test
  public void stopBeforeTheCameraIsBoundLeavesItClosed() throws Exception {
    Cameras.add(RuntimeEnvironment.getApplication(), "1", CameraCharacteristics.LENS_FACING_FRONT, new Size(640, 480));
    MediapipeFaceLandmark.start("models/face.task");
    MediapipeFaceLandmark.stop();
    ProcessCameraProvider provider = ProcessCameraProvider.getInstance(activity).get(10, TimeUnit.SECONDS);
    assertNotEquals(CameraState.Type.OPEN, awaitFrontCamera(provider, CameraState.Type.OPEN));
    assertNull(field("cameraProvider"));
  }

  /**
   * Calls the private result callback directly, passing a blank 100×100 image alongside the
   * result.
   */
  private static void onResult(FaceLandmarkerResult result) {
    MPImage image = new BitmapImageBuilder(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)).build();
    ReflectionHelpers.callStaticMethod(MediapipeFaceLandmark.class, "onResult",
        ClassParameter.from(FaceLandmarkerResult.class, result), ClassParameter.from(MPImage.class, image));
  }

  /**
   * Puts one point at every listed index, so those landmarks coincide.
   */
  private static void put(List<NormalizedLandmark> landmarks, float x, float y, int... indexes) {
    for (int index : indexes) {
      landmarks.set(index, NormalizedLandmark.create(x, y, 0f));
    }
  }

  @Test
  public void faceResultFillsTheSharedBuffer() {
    // All 478 landmarks start at the origin; only the indexes below are moved.
    List<NormalizedLandmark> face = new ArrayList<>(Collections.nCopies(478, NormalizedLandmark.create(0f, 0f, 0f)));
    // Head turned 30 degrees in the image plane: 21 and 251 across the head, the chin below.
    double t = Math.toRadians(30);
    put(face, 0.30f, 0.40f, 21);
    // Point 251 lies 0.40 from point 21 along the 30-degree direction, at (0.30 + 0.40·cos 30°,
    // 0.40 + 0.40·sin 30°) ≈ (0.646, 0.600).
    put(face, (float) (0.30 + 0.40 * Math.cos(t)), (float) (0.40 + 0.40 * Math.sin(t)), 251);
    put(face, (float) (0.30 + 0.20 * Math.cos(t) - 0.40 * Math.sin(t)), (float) (0.40 + 0.20 * Math.sin(t) + 0.40 * Math.cos(t)), 397, 172);
    // Left eye 10 px wide, nearly shut, pupil 2 px left of centre; right eye wide open, pupil centred.
    put(face, 0.30f, 0.50f, 130);
    // The left eye runs from 0.30 to 0.40, centre 0.35, with its pupil at 0.33. Its lids are 0.005
    // apart against a width of 0.10, while the right eye's lids are 0.02 apart against its width
    // of 0.10.
    put(face, 0.40f, 0.50f, 133);
    put(face, 0.35f, 0.490f, 160, 159, 158);
    put(face, 0.35f, 0.495f, 144, 145, 153);
    put(face, 0.33f, 0.50f, 468);
    put(face, 0.60f, 0.50f, 263);
    put(face, 0.70f, 0.50f, 362);
    put(face, 0.65f, 0.49f, 387, 386, 385);
    put(face, 0.65f, 0.51f, 373, 374, 380);
    put(face, 0.65f, 0.50f, 473);
    // Each score goes to the buffer slot given by its category index: 0.25 to slot 0 and 0.75 to
    // slot 9.
    List<Category> blendshapes = List.of(Category.create(0.25f, 0, "_neutral", ""), Category.create(0.75f, 9, "eyeBlinkLeft", ""));

    onResult(FaceLandmarkerResult.create(List.of(face), Optional.of(List.of(blendshapes)), 1));

    assertEquals(List.of(10), ShadowMediapipeFaceLandmark.results);
    assertEquals(0.25f, buffer.get(0), 1e-6);
    assertEquals(0.75f, buffer.get(9), 1e-6);
    // Slots 80 to 90 in order: a rotation about z of 21 degrees (sin 10.5° ≈ 0.182, cos 10.5° ≈
    // 0.983), the Euler angles, the pupil offset and the two closures.
    float[] expected = {
        0, 0, (float) Math.sin(Math.toRadians(21) / 2), (float) Math.cos(Math.toRadians(21) / 2), // quaternion, 70% of 30 degrees
        0, 0, 30, // Euler in degrees
        -0.8f, -1.2f, // pupil xy
        0, 1}; // closure: right open, left shut
    for (int i = 0; i < expected.length; i++) {
      assertEquals("slot " + (80 + i), expected[i], buffer.get(80 + i), 1e-3);
    }
  }

  @Test
  public void resultWithNoFaceLeavesTheBuffer() {
    // Slot 84 is preset, so an untouched buffer shows up as 12 still being there.
    buffer.put(84, 12f);
    onResult(FaceLandmarkerResult.create(Collections.emptyList(), Optional.of(Collections.emptyList()), 1));
    assertEquals(12f, buffer.get(84), 0f);
    assertTrue(ShadowMediapipeFaceLandmark.results.isEmpty());
  }

  @Test
  public void frameBeforeTheLandmarkerIsClosedAndDropped() {
    // With no landmarker, the only call the frame may receive is close.
    ReflectionHelpers.setStaticField(MediapipeFaceLandmark.class, "faceLandmarker", null);
    List<String> calls = new ArrayList<>();
    // The proxy records the name of each method called on it and answers null.
    ImageProxy frame = (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[]{ImageProxy.class}, (proxy, method, args) -> {
      calls.add(method.getName());
      return null;
    });
    ReflectionHelpers.callStaticMethod(MediapipeFaceLandmark.class, "detectLiveStream", ClassParameter.from(ImageProxy.class, frame));
    assertEquals(List.of("close"), calls);
  }

  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
  }

  @Test
  public void frameIsReadWholeBeforeItIsClosed() {
    // A landmarker must exist, so the frame is processed and not just dropped.
    ReflectionHelpers.callStaticMethod(MediapipeFaceLandmark.class, "createLandmarker", ClassParameter.from(String.class, "a.task"));
    List<String> calls = new ArrayList<>();
    InvocationHandler frame = new InvocationHandler() {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) {
        // Any call after close throws, so a read made after closing fails the test. The same
        // handler serves the plane and image-info proxies, so their calls go into the same list.
        if (calls.contains("close")) {
          throw new IllegalStateException("Image is already closed");
        }
        calls.add(method.getName());
        switch (method.getName()) {
          case "getWidth":
          case "getHeight":
            return 4;
          case "getPlanes":
            // One 4×4 plane of 64 bytes, 4 bytes a pixel, rotated 270 degrees.
            return new ImageProxy.PlaneProxy[]{proxy(ImageProxy.PlaneProxy.class, this)};
          case "getBuffer":
            return ByteBuffer.allocate(4 * 4 * 4);
          case "getImageInfo":
            return proxy(ImageInfo.class, this);
          case "getRotationDegrees":
            return 270;
          default:
            return null;
        }
      }
    };
    ReflectionHelpers.callStaticMethod(MediapipeFaceLandmark.class, "detectLiveStream", ClassParameter.from(ImageProxy.class, proxy(ImageProxy.class, frame)));
    // close must come last, and the rotation must have been read before it.
    assertEquals("close", calls.get(calls.size() - 1));
    assertTrue(calls.contains("getRotationDegrees"));
  }

  @Test
  public void newModelPathClosesTheOldLandmarkerAndTheSamePathKeepsIt() {
    // The same path twice keeps the instance open; a new path closes the old one and sets a new
    // one.
    ReflectionHelpers.callStaticMethod(MediapipeFaceLandmark.class, "createLandmarker", ClassParameter.from(String.class, "a.task"));
    Object first = field("faceLandmarker");
    ReflectionHelpers.callStaticMethod(MediapipeFaceLandmark.class, "createLandmarker", ClassParameter.from(String.class, "a.task"));
    assertSame(first, field("faceLandmarker"));
    assertFalse(ReflectionHelpers.getField(first, "closed"));
    ReflectionHelpers.callStaticMethod(MediapipeFaceLandmark.class, "createLandmarker", ClassParameter.from(String.class, "b.task"));
    assertNotSame(first, field("faceLandmarker"));
    assertNotNull(field("faceLandmarker"));
    assertTrue(ReflectionHelpers.getField(first, "closed"));
  }
}

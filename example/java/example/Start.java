/*
 * The start's host part: Android (Robolectric) launches AppActivity with the stand-ins up, then
 * this makes the calls that the game's engine and its user would make and prints
 * what each returns and what the stand-ins received. Not a test: run it with `mvn test-compile
 * exec:exec`.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Size;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.evvito.voicevideo.MediapipeFaceLandmark;
import com.evvito.voicevideo.ScreenCastForegroundService;
import com.evvito.voicevideo.VoiceVideo;
import com.zaltatia.tracker.BulkLogMgr;
import com.zaltatia.tracker.GSNInstallReferrer;
import com.zaltatia.tracker.GSNTrackerServices;

import host.Cameras;
import host.PermissionDialog;
import host.PlayStore;
import host.ShadowVoiceVideo;
import host.TrackerServer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.plugin.AppsFlyer;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric sets up an Android application and main looper before run; main calls that one
 * method through JUnitCore so it still gets this runner.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Started at the beginning of run and stopped at its end; received takes the recorded requests
   * from it.
   */
  private TrackerServer server;
  private AppActivity activity;
  /**
   * Kept so that the later isStoppedBySelf check looks at the very service instance that was
   * started.
   */
  private ServiceController<ScreenCastForegroundService> screenCast;

  /**
   * Prints the stack trace of each failure and exits with 0 on success and 1 otherwise, so the
   * calling build sees the result.
   */
  public static void main(String[] args) {
    Result result = new JUnitCore().run(Request.method(Start.class, "run"));
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  private static void heading(String title) {
    System.out.println();
    System.out.println("== " + title);
  }

  private static void print(String what, Object value) {
    System.out.println("  " + what + " -> " + value);
  }

  /** Prints and clears what the plug-ins logged under these tags. */
  private static void logs(String... tags) {
    for (String tag : tags) {
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
        System.out.println("  [log " + tag + "] " + item.msg);
      }
    }
    // ShadowLog.clear drops the logs of every tag, not only the ones printed, so each section
    // shows only its own lines.
    ShadowLog.clear();
  }

  /**
   * Runs the tasks already queued on the main looper, so posted work such as dialogs and callbacks
   * happens before the next print.
   */
  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Prints the method and path of the request recorded for this path, or "nothing" when take
   * returns null. Fields are split on '&' and printed one per line, from the query string when
   * there is one and otherwise from the body.
   */
  private void received(String path) throws InterruptedException {
    TrackerServer.Request request = server.take(path);
    print("tracker server received", request == null ? "nothing" : request.method + " " + request.path);
    if (request != null) {
      for (String field : (request.query != null ? request.query : request.body).split("&")) {
        System.out.println("      " + field);
      }
    }
  }

  /**
   * Clears the list after printing, so each call shows only the events raised since the previous
   * one.
   */
  private void events() {
    for (String event : ShadowVoiceVideo.events) {
      print("native event", event);
    }
    ShadowVoiceVideo.events.clear();
  }

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    heading("Stand-ins up: tracker server on loopback, Play Store with a referrer, a front and a back camera");
    // Started before the activity is launched, because the install report goes out during
    // onCreate.
    server = TrackerServer.start();
    print("tracker settings", System.getProperty("gsn.tracker.testHost") + ", region " + System.getProperty("gsn.tracker.region"));
    // The referrer's last field, gclid, has no '=', which the getKeyReferrerParam(gclid) print
    // further down shows.
    PlayStore.install(app, "utm_source=example&utm_campaign=launch&gclid", 1765500000L, 1765500100L, false);
    // Two cameras with different facings, so switchCamera has a second camera to move to; each
    // lists its own sizes.
    Cameras.add(app, "0", CameraCharacteristics.LENS_FACING_BACK, new Size(640, 480), new Size(320, 240));
    Cameras.add(app, "1", CameraCharacteristics.LENS_FACING_FRONT, new Size(320, 240), new Size(176, 144));
    // Drops whatever setup logged, so the next section prints only the activity launch.
    ShadowLog.clear();

    heading("Android launches AppActivity; AppsFlyer reads its dev key and starts");
    // setup() takes the activity through create, start and resume; onCreate starts AppsFlyer, the
    // tracker, the bulk log manager and the install-referrer reader.
    activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    idle();
    print("running activity", activity.getClass().getName());
    logs("CocosAppsFlyer");

    heading("AppsFlyer logEvent (\"level\" given as a string and an int: the int wins), then one without \"key\"");
    AppsFlyer appsFlyer = new AppsFlyer(activity);
    appsFlyer.logEvent("{\"key\":\"af_level_achieved\",\"sParams\":{\"level\":\"seven\",\"mode\":\"ranked\"},\"dParams\":{\"score\":1234.5},\"iParams\":{\"level\":7}}");
    // Has no "key" field, so it shows how logEvent handles a missing event name.
    appsFlyer.logEvent("{\"sParams\":{\"mode\":\"ranked\"}}");
    logs("CocosAppsFlyer");

    heading("Install report from the Play Store's referrer (sent at launch)");
    received("/TrackClickInstall/log_directclient.php");
    // A second reader on the same activity; the server queue is polled for up to one second, and
    // null means no second install report arrived.
    GSNInstallReferrer again = new GSNInstallReferrer(activity);
    idle();
    print("second run: referrer read", again.isGetReffererSuccess() + ", " + again.getReferrer());
    print("second run: install sent again", server.requests.poll(1, TimeUnit.SECONDS) != null);
    print("getKeyReferrerParam(utm_campaign)", again.getKeyReferrerParam("utm_campaign"));
    // The quotes make an empty result visible.
    print("getKeyReferrerParam(gclid) (no '=')", "\"" + again.getKeyReferrerParam("gclid") + "\"");
    print("getStringInSplit(referrer, &, 1)", again.getStringInSplit(again.getReferrer(), "&", 1));
    // Index 9 is past the referrer's three '&' fields; the quotes show what comes back.
    print("getStringInSplit(referrer, &, 9)", "\"" + again.getStringInSplit(again.getReferrer(), "&", 9) + "\"");

    heading("Tracker setup, then logCustom");
    // Partner and app info are set before the custom log, so the request carries them.
    GSNTrackerServices.setPartnerID("GSN");
    GSNTrackerServices.setAppInfo("dummy2", "live.7.1.2");
    GSNTrackerServices.logCustom("open_shop", "{\"tab\":\"gems\"}");
    received("/TrackClickInstall/log_directstep.php");

    heading("logClientCustom: a signed POST to the portal");
    GSNTrackerServices.logClientCustom(activity, "buy_item", "gem", "10", "shop", "");
    received("/api/log/logclient2");

    heading("Bulk step log: two steps of one campaign and a custom group, then 200 ms");
    // Two steps with the same campaign and promotion, then a custom group, all queued in the bulk
    // log manager.
    BulkLogMgr.getInstance().addLog("spring", "promo1", "1", "", "tutorial", "start", "click", "open", "1");
    BulkLogMgr.getInstance().addLog("spring", "promo1", "2", "", "tutorial", "done", "click", "close", "2");
    BulkLogMgr.getInstance().addCustomLog("lobby");
    // Moves the main looper's clock 200 ms ahead and runs whatever comes due, after which one
    // batched request is expected at the step endpoint.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    received("/TrackClickInstall/log_directstep.php");

    heading("Voice/video start");
    VoiceVideo.initialize();
    print("nativePeerConnectionFactory()", VoiceVideo.nativePeerConnectionFactory());
    print("nativeAudioDeviceModule()", VoiceVideo.nativeAudioDeviceModule());
    print("getCurrentPermission()", VoiceVideo.getCurrentPermission());

    heading("Permissions: camera and mic (denied once, then granted), then screen capture");
    // Mask 3 is the camera bit 1 plus the microphone bit 2. The first round denies the camera, and
    // the second denies nothing.
    permissionDialog(3, Manifest.permission.CAMERA);
    permissionDialog(3);
    print("requestPermission(4)", VoiceVideo.requestPermission(4));
    idle();
    // The screen-capture consent is an activity started for result; peek reads it without removing
    // it from the queue.
    print("dialog", shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().flattenToShortString());
    PermissionDialog.consent(activity, true);
    print("user", "allows screen capture");
    // Starting the service can come after other started intents, so the loop skips them and any
    // intent without a component.
    Intent service = shadowOf(app).getNextStartedService();
    while (!ScreenCastForegroundService.class.getName().equals(service.getComponent() == null ? null : service.getComponent().getClassName())) {
      service = shadowOf(app).getNextStartedService();
    }
    print("service asked for", service.getComponent().getShortClassName());
    // Built from the intent the app sent; startCommand makes onStartCommand post the foreground
    // notification.
    screenCast = Robolectric.buildService(ScreenCastForegroundService.class, service).create().startCommand(0, 1);
    print("foreground notification", shadowOf(screenCast.get()).getLastForegroundNotification().extras.getCharSequence("android.title"));
    print("getCurrentPermission()", VoiceVideo.getCurrentPermission());
    events();

    heading("Audio tracks: microphone, then microphone with screen audio");
    print("createAudioTrack(mic, false)", VoiceVideo.createAudioTrack("mic", false));
    // The screen-audio track uses up the consent, so the next mask no longer has the screen bit 4.
    print("createAudioTrack(mic, true)", VoiceVideo.createAudioTrack("mic", true));
    print("getCurrentPermission() (consent used up)", VoiceVideo.getCurrentPermission());
    events();

    heading("Camera track: the front camera, its size, then switchCamera");
    print("createVideoTrack(cam)", VoiceVideo.createVideoTrack("cam"));
    print("cameraWidth() x cameraHeight()", VoiceVideo.cameraWidth() + " x " + VoiceVideo.cameraHeight());
    VoiceVideo.switchCamera();
    events();

    heading("Output modes");
    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    // Prints the audio manager's mode and speakerphone state after each of the output modes 0, 1
    // and 2.
    for (int mode = 0; mode <= 2; mode++) {
      VoiceVideo.setOutputMode(mode);
      print("setOutputMode(" + mode + "): audio manager mode, speaker", audio.getMode() + ", " + audio.isSpeakerphoneOn());
    }

    heading("Close and shut down");
    VoiceVideo.closeAudio();
    VoiceVideo.closeCamera();
    // closeEverything also takes down the screen-cast service, which the next line reads from the
    // controller kept earlier.
    VoiceVideo.closeEverything();
    print("screen-cast service stopped", shadowOf(screenCast.get()).isStoppedBySelf());
    VoiceVideo.shutdown();
    print("shutdown()", "done");

    heading("Face tracking: setCameraFps, start, stop");
    VoiceVideo.setCameraFps(24);
    MediapipeFaceLandmark.start("face_landmarker.task");
    // Waits at most 10 seconds for the camera provider future.
    ProcessCameraProvider provider = ProcessCameraProvider.getInstance(activity).get(10, TimeUnit.SECONDS);
    // CameraX binds on the main thread once the landmarker is made: wait for the camera to open.
    for (int i = 0; i < 50 && provider.getAvailableCameraInfos().stream().noneMatch(c -> c.getCameraState().getValue() != null && c.getCameraState().getValue().getType() == CameraState.Type.OPEN); i++) {
      // At most 50 rounds of 100 ms, about 5 seconds; idle runs the main-thread binding work
      // posted during the wait.
      Thread.sleep(100);
      idle();
    }
    cameraStates(provider, "after start()");
    // A non-null buffer means start handed its float buffer to native.
    print("buffer handed to native", host.ShadowMediapipeFaceLandmark.buffer != null);
    print("frames", "none: Robolectric's camera opens and delivers no frames, so the landmarker gets nothing");
    MediapipeFaceLandmark.stop();
    // Idle, sleep, then idle again, so unbinding work posted from another thread has run before
    // the states print.
    idle();
    Thread.sleep(200);
    idle();
    cameraStates(provider, "after stop()");
    server.stop();
  }

  /**
   * Any lens that is not front prints as "back"; "no state" means the camera's state LiveData has
   * no value yet.
   */
  private static void cameraStates(ProcessCameraProvider provider, String when) {
    for (CameraInfo info : provider.getAvailableCameraInfos()) {
      String facing = info.getLensFacing() == CameraSelector.LENS_FACING_FRONT ? "front" : "back";
      print(when + ": " + facing + " camera", info.getCameraState().getValue() == null ? "no state" : info.getCameraState().getValue().getType());
    }
  }

  /**
   * Requests the mask, idles so the dialog comes up, then answers it denying the listed
   * permissions. It prints what was asked, the new mask and the events; for example, after camera
   * is denied with mask 3, the next mask-3 request asks only for the camera, because the
   * microphone is already granted.
   */
  private void permissionDialog(int mask, String... denied) {
    print("requestPermission(" + mask + ")", VoiceVideo.requestPermission(mask));
    idle();
    String[] asked = PermissionDialog.answer(activity, denied);
    print("dialog asked", String.join(", ", asked));
    print("user denied", denied.length == 0 ? "nothing" : String.join(", ", denied));
    print("getCurrentPermission()", VoiceVideo.getCurrentPermission());
    events();
  }

}

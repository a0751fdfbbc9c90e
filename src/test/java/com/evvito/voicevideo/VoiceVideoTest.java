/*
 * Checks VoiceVideo's Java side under Robolectric: the permission mask and its dialogs, the events
 * sent to native, track creation with and without permission, camera choice and size, audio output
 * modes and teardown. ShadowVoiceVideo records each native event as text such as
 * "VOICE_VIDEO_ERROR NEED_CAMERA_PERMISSION", and private statics are reached through
 * ReflectionHelpers. Each test starts from a fresh activity, cleared camera and consent statics,
 * an initialized VoiceVideo and an empty event list, and shuts VoiceVideo down at the end.
 */
package com.evvito.voicevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.util.Size;

import host.Cameras;
import host.PermissionDialog;
import host.ShadowVoiceVideo;

import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.plugin.PluginWrapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceVideoTest {
  private static final int FRONT = CameraCharacteristics.LENS_FACING_FRONT;
  private static final int BACK = CameraCharacteristics.LENS_FACING_BACK;

  private Application app;
  private AppActivity activity;

  @Before
  public void start() {
    app = RuntimeEnvironment.getApplication();
    activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    // A new process: no camera chosen and no consent kept from an earlier test.
    ReflectionHelpers.setStaticField(VoiceVideo.class, "preferredVideoCameraResolution", null);
    ReflectionHelpers.setStaticField(VoiceVideoPermission.class, "screenCaptureIntent", null);
    VoiceVideo.initialize();
    ShadowVoiceVideo.events.clear();
  }

  @After
  public void stop() {
    // Shuts down after each test, so the next test's initialize starts from nothing.
    VoiceVideo.shutdown();
  }

  /**
   * Reads a field of the object held in VoiceVideo's static audioDeviceModule.
   */
  private Object audioModule(String field) {
    return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(VoiceVideo.class, "audioDeviceModule"), field);
  }

  private void consent(boolean granted) {
    // Asking for the screen bit 4 returns false here; the dialog is then answered either way.
    assertFalse(VoiceVideo.requestPermission(4));
    PermissionDialog.consent(activity, granted);
  }

  @Test
  public void startGivesHandlesAndShutdownRemovesTheListener() {
    long factory = VoiceVideo.nativePeerConnectionFactory();
    long module = VoiceVideo.nativeAudioDeviceModule();
    assertTrue(factory != 0 && module != 0 && factory != module);
    VoiceVideo.shutdown();
    // Once shut down, a screen-capture result is no longer handled. initialize runs again so the
    // @After shutdown has something to close.
    assertFalse(PluginWrapper.onActivityResult(VoiceVideoPermission.SCREEN_CAPTURE_PERMISSION_REQUEST, Activity.RESULT_OK, new Intent()));
    VoiceVideo.initialize();
  }

  @Test
  public void maskHasCameraMicAndScreenBits() {
    // Bit values: camera 1, microphone 2, screen 4. So 3 is both permissions, 7 adds consent, and
    // 6 follows revoking the camera.
    assertEquals(0, VoiceVideo.getCurrentPermission());
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    assertEquals(1, VoiceVideo.getCurrentPermission());
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals(3, VoiceVideo.getCurrentPermission());
    consent(true);
    assertEquals(7, VoiceVideo.getCurrentPermission());
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    assertEquals(6, VoiceVideo.getCurrentPermission());
  }

  @Test
  public void eachMaskStartsItsDialogAndTheAnswerComesBackAsAnEvent() {
    // The first mask-3 request asks for both permissions and the camera is denied. The second asks
    // only for the camera and ends in SUCCESS. After the microphone is revoked, mask 2 asks only
    // for it and it is denied. requestPermission(1) returns false with the camera already held and
    // adds no event, which is why the list below has five entries.
    assertTrue(VoiceVideo.requestPermission(3));
    assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), List.of(PermissionDialog.answer(activity, Manifest.permission.CAMERA)));
    assertTrue(VoiceVideo.requestPermission(3));
    assertEquals(List.of(Manifest.permission.CAMERA), List.of(PermissionDialog.answer(activity)));
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    assertTrue(VoiceVideo.requestPermission(2));
    assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(PermissionDialog.answer(activity, Manifest.permission.RECORD_AUDIO)));
    assertFalse(VoiceVideo.requestPermission(1));
    consent(false);
    consent(true);
    assertEquals(List.of(
        "VOICE_VIDEO_PERMISSION_CHANGED NEED_CAMERA_PERMISSION",
        "VOICE_VIDEO_PERMISSION_CHANGED SUCCESS",
        "VOICE_VIDEO_PERMISSION_CHANGED NEED_RECORD_AUDIO_PERMISSION",
        "VOICE_VIDEO_PERMISSION_CHANGED NEED_SCREEN_CAPTURE_PERMISSION",
        "VOICE_VIDEO_PERMISSION_CHANGED SUCCESS"), ShadowVoiceVideo.events);
    // A granted consent starts the screen-cast service, and the loop finds it among the services
    // started.
    Intent service = shadowOf(app).getNextStartedService();
    while (service.getComponent() == null || !service.getComponent().getClassName().equals(ScreenCastForegroundService.class.getName())) {
      service = shadowOf(app).getNextStartedService();
    }
  }

  @Test
  public void tracksWithoutPermissionAreZeroAndTellWhy() {
    // Without permissions both tracks return the zero handle and send one error each, audio first.
    assertEquals(0, VoiceVideo.createAudioTrack("a", false));
    assertEquals(0, VoiceVideo.createVideoTrack("v"));
    assertEquals(List.of("VOICE_VIDEO_ERROR NEED_RECORD_AUDIO_PERMISSION", "VOICE_VIDEO_ERROR NEED_CAMERA_PERMISSION"), ShadowVoiceVideo.events);
  }

  @Test
  public void screenAudioHandsTheProjectionOnAndUsesUpTheConsent() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // A microphone-only track leaves mediaProjection unset.
    assertNotEquals(0, VoiceVideo.createAudioTrack("mic", false));
    assertNull(audioModule("mediaProjection"));
    consent(true);
    ShadowVoiceVideo.events.clear();
    assertNotEquals(0, VoiceVideo.createAudioTrack("screen", true));
    assertNotNull(audioModule("mediaProjection"));
    // The screen track used up the consent, leaving only the microphone bit 2, so the next screen
    // track fails with NEED_SCREEN_CAPTURE_PERMISSION and clears the projection.
    assertEquals(2, VoiceVideo.getCurrentPermission());
    assertEquals(0, VoiceVideo.createAudioTrack("screen", true));
    assertEquals(List.of("VOICE_VIDEO_ERROR NEED_SCREEN_CAPTURE_PERMISSION"), ShadowVoiceVideo.events);
    assertNull(audioModule("mediaProjection"));
  }

  @Test
  public void noCameraIsDetected() {
    // No cameras are added, so both sizes are -1 and the video track fails with
    // NO_CAMERA_DETECTED.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    assertEquals(-1, VoiceVideo.cameraWidth());
    assertEquals(-1, VoiceVideo.cameraHeight());
    assertEquals(0, VoiceVideo.createVideoTrack("v"));
    assertEquals(List.of("VOICE_VIDEO_ERROR NO_CAMERA_DETECTED"), ShadowVoiceVideo.events);
  }

  @Test
  public void frontCameraIsPreferredAtItsNearSizeAndSwitchesToBack() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    Cameras.add(app, "0", BACK, new Size(176, 144));
    Cameras.add(app, "1", FRONT, new Size(640, 480), new Size(176, 144), new Size(320, 240));
    // The front camera is chosen over the back, at 176×144 from its three sizes. createVideoTrack
    // sends the "front" switch event and switchCamera the "back" one.
    assertNotEquals(0, VoiceVideo.createVideoTrack("v"));
    assertEquals(176, VoiceVideo.cameraWidth());
    assertEquals(144, VoiceVideo.cameraHeight());
    VoiceVideo.switchCamera();
    assertEquals(List.of("VOICE_VIDEO_ON_CAMERA_SWITCHED SUCCESS front", "VOICE_VIDEO_ON_CAMERA_SWITCHED SUCCESS back"), ShadowVoiceVideo.events);
  }

  @Test
  public void farSizeIsForcedTo128() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    // With only a 320×240 camera, both the reported size and the video source's output are
    // 128×128.
    Cameras.add(app, "0", BACK, new Size(320, 240));
    assertEquals(128, VoiceVideo.cameraWidth());
    assertEquals(128, VoiceVideo.cameraHeight());
    assertNotEquals(0, VoiceVideo.createVideoTrack("v"));
    Object source = ReflectionHelpers.getStaticField(VoiceVideo.class, "videoSource");
    assertEquals(128, (int) ReflectionHelpers.getField(source, "outputWidth"));
    assertEquals(128, (int) ReflectionHelpers.getField(source, "outputHeight"));
  }

  @Test
  public void outputModesSetAttributesModeAndSpeaker() {
    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    // Starts in communication mode to show that each setOutputMode sets MODE_NORMAL. Each row
    // holds the mode, the expected usage and whether the speaker is on; only mode 1 turns it on.
    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    int[][] modes = {{1, AudioAttributes.USAGE_VOICE_COMMUNICATION, 1}, {0, AudioAttributes.USAGE_GAME, 0}, {2, AudioAttributes.USAGE_MEDIA, 0}};
    for (int[] mode : modes) {
      VoiceVideo.setOutputMode(mode[0]);
      assertEquals(mode[1], ((AudioAttributes) audioModule("outputAudioAttributes")).getUsage());
      assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
      assertEquals(mode[2] == 1, audio.isSpeakerphoneOn());
    }
  }

  @Test
  public void closeEverythingStopsTheScreenCast() {
    // Started directly, not through VoiceVideo; onStartCommand still records it, so
    // closeEverything stops it and takes its notification down.
    ServiceController<ScreenCastForegroundService> service = Robolectric.buildService(ScreenCastForegroundService.class).create().startCommand(0, 1);
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    VoiceVideo.closeEverything();
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }
}

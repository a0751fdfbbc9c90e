/*
 * Requests camera, microphone and screen-capture consent on the game activity's UI thread and
 * reports each outcome as a VOICE_VIDEO_PERMISSION_CHANGED event. VoiceVideo registers the single
 * instance as a plugin listener in initialize() and removes it in shutdown(), and the result
 * callbacks are delivered to it through that registration. The screen-capture consent Intent stays
 * in a static field until takeScreenCaptureIntent consumes it, and each newly granted consent also
 * restarts the foreground service.
 */
package com.evvito.voicevideo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.plugin.PluginListener;
import org.cocos2dx.plugin.PluginWrapper;

public class VoiceVideoPermission implements PluginListener {
  /**
   * These request codes route results back to this listener: onActivityResult handles only the
   * screen-capture code, and onRequestPermissionsResult handles the other two.
   */
  public static final int SCREEN_CAPTURE_PERMISSION_REQUEST = 17956589;
  public static final int CAMERA_CAPTURE_PERMISSION_REQUEST = 17948333;
  public static final int AUDIO_RECORD_PERMISSION_REQUEST = 17948335;

  private final static String TAG = "VoiceVideoPermission";
  private final static VoiceVideoPermission instance = new VoiceVideoPermission();

  /**
   * Holds the consent result from the screen-capture dialog until takeScreenCaptureIntent consumes
   * it.
   */
  private static Intent screenCaptureIntent;

  /**
   * Launches at most one request per call, checked in this order: camera and microphone together,
   * then camera, then microphone, then screen capture. Returns true when a runtime permission
   * dialog was posted and false otherwise, including when the screen-capture dialog was posted.
   * For example, with camera granted, microphone missing and all three asked for, the microphone
   * dialog is posted, the screen request is skipped and true is returned.
   */
  public static boolean requestPermission(boolean screen, boolean camera, boolean microphone) {
    Cocos2dxActivity context = (Cocos2dxActivity) Cocos2dxActivity.getContext();

    if (!hasPermission(Manifest.permission.CAMERA) && !hasPermission(Manifest.permission.RECORD_AUDIO) && camera && microphone) {
      // Requests run on the UI thread, and any failure there is only logged.
      context.runOnUiThread(() -> {
        try {
          ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO}, CAMERA_CAPTURE_PERMISSION_REQUEST);
        } catch (Throwable x) {
          Log.e(TAG, "Request cam & mic permission", x);
        }
      });
      return true;
    }

    if (!hasPermission(Manifest.permission.CAMERA) && camera) {
      context.runOnUiThread(() -> {
        try {
          ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, CAMERA_CAPTURE_PERMISSION_REQUEST);
        } catch (Throwable x) {
          Log.e(TAG, "Request cam permission", x);
        }
      });

      return true;
    }

    if (!hasPermission(Manifest.permission.RECORD_AUDIO) && microphone) {
      context.runOnUiThread(() -> {
        try {
          ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_RECORD_PERMISSION_REQUEST);
        } catch (Throwable x) {
          Log.e(TAG, "Request mic permission", x);
        }
      });

      return true;
    }

    if (screen) {
      context.runOnUiThread(() -> {
        try {
          MediaProjectionManager mediaProjectionManager =
            (MediaProjectionManager) context.getApplication().getSystemService(
              Context.MEDIA_PROJECTION_SERVICE);

          Intent permissionIntent = mediaProjectionManager.createScreenCaptureIntent();
          context.startActivityForResult(permissionIntent, SCREEN_CAPTURE_PERMISSION_REQUEST);
        } catch (Throwable x) {
          Log.e(TAG, "Request Screencast Permission", x);
        }
      });
    }

    return false;
  }

  /**
   * Below API 23 permissions are granted at install time, so this returns true.
   */
  public static boolean hasPermission(String permission) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      return true;
    return Cocos2dxActivity.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  public static Intent screenCaptureIntent() {
    return screenCaptureIntent;
  }

  /**
   * Reading clears the field, so each consent Intent yields at most one media projection.
   */
  public static Intent takeScreenCaptureIntent() {
    Intent returnIntent = screenCaptureIntent;
    screenCaptureIntent = null;

    return returnIntent;
  }

  static void initialize() {
    PluginWrapper.addListener(instance);
  }

  static void shutdown() {
    PluginWrapper.removeListener(instance);
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onDestroy() {

  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Returning true marks the screen-capture result as handled here.
    if (requestCode == SCREEN_CAPTURE_PERMISSION_REQUEST) {
      if (resultCode == Activity.RESULT_OK) {
        Context context = Cocos2dxActivity.getContext();
        screenCaptureIntent = intent;
        // On API 23 and later the foreground service is stopped and started again after each newly
        // granted consent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          context.stopService(new Intent(context, ScreenCastForegroundService.class));
          context.startService(new Intent(context, ScreenCastForegroundService.class));
        }
        VoiceVideo.dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_PERMISSION_CHANGED, ErrorCode.SUCCESS);
      } else {
        VoiceVideo.dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_PERMISSION_CHANGED, ErrorCode.NEED_SCREEN_CAPTURE_PERMISSION);
      }
      return true;
    }

    return false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == CAMERA_CAPTURE_PERMISSION_REQUEST || requestCode == AUDIO_RECORD_PERMISSION_REQUEST) {
      // An interrupted request delivers no results; nothing was granted.
      if (grantResults.length == 0) {
        VoiceVideo.dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_PERMISSION_CHANGED, requestCode == CAMERA_CAPTURE_PERMISSION_REQUEST ? ErrorCode.NEED_CAMERA_PERMISSION : ErrorCode.NEED_RECORD_AUDIO_PERMISSION);
        return;
      }
      // The first denied entry decides the error. Index 0 means camera only under the camera
      // request code, and in the combined request index 1 is the microphone. For example, a
      // combined request with results granted then denied gives NEED_RECORD_AUDIO_PERMISSION.
      for (int i = 0; i < grantResults.length; i++) {
        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
          VoiceVideo.dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_PERMISSION_CHANGED, requestCode == CAMERA_CAPTURE_PERMISSION_REQUEST && i == 0 ? ErrorCode.NEED_CAMERA_PERMISSION : ErrorCode.NEED_RECORD_AUDIO_PERMISSION);
          return;
        }
      }

      VoiceVideo.dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_PERMISSION_CHANGED, ErrorCode.SUCCESS);
    }
  }
}

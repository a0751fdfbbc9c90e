/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.CameraEnumerationAndroid.CaptureFormat;

/** Lists the cameras that Android's CameraManager reports. */
public class Camera2Enumerator implements CameraEnumerator {
  private final CameraManager cameraManager;

  public Camera2Enumerator(Context context) {
    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  /** Camera2 is used when no camera is of the legacy hardware level. */
  public static boolean isSupported(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return false;
    }
    Camera2Enumerator enumerator = new Camera2Enumerator(context);
    for (String name : enumerator.getDeviceNames()) {
      Integer level = enumerator.characteristics(name).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
      if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
        return false;
      }
    }
    return true;
  }

  private CameraCharacteristics characteristics(String deviceName) {
    try {
      return cameraManager.getCameraCharacteristics(deviceName);
    } catch (CameraAccessException e) {
      // A camera access failure throws here, whereas public WebRTC logs it and gets null
      // characteristics, so its isFrontFacing then answers false.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String[] getDeviceNames() {
    try {
      return cameraManager.getCameraIdList();
    } catch (CameraAccessException e) {
      return new String[0];
    }
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    Integer facing = characteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
    return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
  }

  @Override
  public List<CaptureFormat> getSupportedFormats(String deviceName) {
    List<CaptureFormat> formats = new ArrayList<>();
    StreamConfigurationMap map = characteristics(deviceName).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    if (map != null && map.getOutputSizes(SurfaceTexture.class) != null) {
      for (android.util.Size size : map.getOutputSizes(SurfaceTexture.class)) {
        formats.add(new CaptureFormat(size.getWidth(), size.getHeight()));
      }
    }
    return formats;
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    // The capturer made here opens no camera and only reports events, unlike public WebRTC, which
    // returns a Camera2Capturer for the named camera.
    return new CameraCapturer(this, deviceName, eventsHandler);
  }
}

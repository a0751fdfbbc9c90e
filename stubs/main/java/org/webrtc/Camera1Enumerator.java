/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.CameraEnumerationAndroid.CaptureFormat;

/** Lists the cameras of the old android.hardware.Camera API, named by index. */
public class Camera1Enumerator implements CameraEnumerator {
  @Override
  public String[] getDeviceNames() {
    String[] names = new String[Camera.getNumberOfCameras()];
    for (int i = 0; i < names.length; i++) {
      // Real WebRTC names also carry facing and orientation.
      names[i] = String.valueOf(i);
    }
    return names;
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(Integer.parseInt(deviceName), info);
    return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
  }

  @Override
  public List<CaptureFormat> getSupportedFormats(String deviceName) {
    List<CaptureFormat> formats = new ArrayList<>();
    Camera camera = Camera.open(Integer.parseInt(deviceName));
    try {
      for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
        formats.add(new CaptureFormat(size.width, size.height));
      }
    } finally {
      camera.release();
    }
    return formats;
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraCapturer(this, deviceName, eventsHandler);
  }
}

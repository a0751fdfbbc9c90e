/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

import java.util.List;

import org.webrtc.CameraEnumerationAndroid.CaptureFormat;

public interface CameraEnumerator {
  String[] getDeviceNames();

  boolean isFrontFacing(String deviceName);

  List<CaptureFormat> getSupportedFormats(String deviceName);

  CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}

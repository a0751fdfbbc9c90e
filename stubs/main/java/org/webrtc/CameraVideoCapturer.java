/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

import android.content.Context;

public interface CameraVideoCapturer {
  interface CameraEventsHandler {
    void onCameraError(String errorDescription);

    void onCameraDisconnected();

    void onCameraFreezed(String errorDescription);

    void onCameraOpening(String cameraName);

    void onFirstFrameAvailable();

    void onCameraClosed();
  }

  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorDescription);
  }

  void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  void dispose();

  void switchCamera(CameraSwitchHandler switchEventsHandler);
}

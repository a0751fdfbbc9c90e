/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

import android.content.Context;

/**
 * A capturer of one of the enumerator's cameras. No frames come here: starting reports the camera
 * opening and its first frame.
 */
class CameraCapturer implements CameraVideoCapturer {
  private final CameraEnumerator enumerator;
  private final CameraEventsHandler eventsHandler;
  private String cameraName;
  private CapturerObserver capturerObserver;
  private boolean capturing;

  CameraCapturer(CameraEnumerator enumerator, String cameraName, CameraEventsHandler eventsHandler) {
    this.enumerator = enumerator;
    this.cameraName = cameraName;
    this.eventsHandler = eventsHandler;
  }

  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    this.capturerObserver = capturerObserver;
  }

  @Override
  public void startCapture(int width, int height, int framerate) {
    if (capturerObserver == null) {
      throw new IllegalStateException("CameraCapturer must be initialized before startCapture");
    }
    capturing = true;
    eventsHandler.onCameraOpening(cameraName);
    capturerObserver.onCapturerStarted(true);
    eventsHandler.onFirstFrameAvailable();
  }

  @Override
  public void stopCapture() {
    if (capturing) {
      capturing = false;
      capturerObserver.onCapturerStopped();
      eventsHandler.onCameraClosed();
    }
  }

  @Override
  public void dispose() {
    stopCapture();
  }

  /** Moves to a camera of the other facing; a running capture restarts on it. */
  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler) {
    // WebRTC switches to the next listed camera; this stub picks the first of the other facing.
    boolean front = enumerator.isFrontFacing(cameraName);
    for (String name : enumerator.getDeviceNames()) {
      if (enumerator.isFrontFacing(name) != front) {
        cameraName = name;
        if (switchEventsHandler != null) {
          switchEventsHandler.onCameraSwitchDone(!front);
        }
        if (capturing) {
          eventsHandler.onCameraOpening(cameraName);
          eventsHandler.onFirstFrameAvailable();
        }
        return;
      }
    }
    if (switchEventsHandler != null) {
      switchEventsHandler.onCameraSwitchError("No camera to switch to.");
    }
  }
}

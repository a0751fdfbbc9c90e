/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

public class VideoSource extends MediaSource {
  private final boolean isScreencast;
  private int outputWidth;
  private int outputHeight;
  private int outputFps;
  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
    }

    @Override
    public void onCapturerStopped() {
    }
  };

  VideoSource(boolean isScreencast) {
    this.isScreencast = isScreencast;
  }

  /** Frames are scaled down to fit width x height, at most fps. */
  public void adaptOutputFormat(int width, int height, int fps) {
    // Only stored here; no frames are scaled.
    outputWidth = width;
    outputHeight = height;
    outputFps = fps;
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }
}

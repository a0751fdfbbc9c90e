/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

public class MediaStreamTrack {
  private final String id;
  private final long nativeTrack = NativeHandles.next();
  private boolean enabled = true;

  MediaStreamTrack(String id) {
    this.id = id;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }

  public long getNativeMediaStreamTrack() {
    return nativeTrack;
  }
}

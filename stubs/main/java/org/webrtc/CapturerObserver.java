/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();
}

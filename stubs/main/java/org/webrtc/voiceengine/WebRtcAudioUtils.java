/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc.voiceengine;

/** Whether echo cancelling, noise suppression and gain control run in WebRTC's software. */
public final class WebRtcAudioUtils {
  private static boolean useWebRtcBasedAcousticEchoCanceler;
  private static boolean useWebRtcBasedNoiseSuppressor;
  private static boolean useWebRtcBasedAutomaticGainControl;

  public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
    useWebRtcBasedAcousticEchoCanceler = enable;
  }

  public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) {
    useWebRtcBasedNoiseSuppressor = enable;
  }

  public static synchronized void setWebRtcBasedAutomaticGainControl(boolean enable) {
    useWebRtcBasedAutomaticGainControl = enable;
  }
}

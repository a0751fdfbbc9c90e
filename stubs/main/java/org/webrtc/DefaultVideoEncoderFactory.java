/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
  }
}

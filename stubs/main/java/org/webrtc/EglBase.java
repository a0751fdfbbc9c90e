/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

/** No GL runs here: the context only ties the encoder, decoder and texture helper together. */
public class EglBase {
  public interface Context {
  }

  private final Context context = new Context() {};

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }

  public void release() {
    // Nothing to free: no native threads or GL run in this stand-in.
  }
}

/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

import android.os.HandlerThread;

/** Owns the thread that camera frames would be delivered on. */
public class SurfaceTextureHelper {
  private final HandlerThread thread;

  private SurfaceTextureHelper(String threadName) {
    thread = new HandlerThread(threadName);
    thread.start();
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public void dispose() {
    thread.quitSafely();
  }
}

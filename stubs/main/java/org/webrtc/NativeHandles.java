/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

import java.util.concurrent.atomic.AtomicLong;

/** Hands out the distinct non-zero numbers that stand for native objects. */
public final class NativeHandles {
  private static final AtomicLong last = new AtomicLong();

  public static long next() {
    return last.incrementAndGet();
  }
}

/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

import java.util.List;

public class CameraEnumerationAndroid {
  /**
   * Lacks WebRTC's frame-rate range and image format.
   */
  public static class CaptureFormat {
    public final int width;
    public final int height;

    public CaptureFormat(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  /** The size with the least |width - requestedWidth| + |height - requestedHeight|. */
  public static Size getClosestSupportedSize(List<Size> supportedSizes, int requestedWidth, int requestedHeight) {
    Size closest = null;
    for (Size size : supportedSizes) {
      if (closest == null || diff(size, requestedWidth, requestedHeight) < diff(closest, requestedWidth, requestedHeight)) {
        closest = size;
      }
    }
    return closest;
  }

  private static int diff(Size size, int width, int height) {
    return Math.abs(size.width - width) + Math.abs(size.height - height);
  }
}

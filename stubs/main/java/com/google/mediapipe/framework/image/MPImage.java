/*
 * Stand-in for MediaPipe Tasks vision (not served): called members only, plus create factories.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage {
  private final Bitmap bitmap;

  MPImage(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public int getWidth() {
    return bitmap.getWidth();
  }

  public int getHeight() {
    return bitmap.getHeight();
  }
}

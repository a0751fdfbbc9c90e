/*
 * Stand-in for MediaPipe Tasks vision (not served): called members only, plus create factories.
 */
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
  IMAGE,
  VIDEO,
  LIVE_STREAM,
}

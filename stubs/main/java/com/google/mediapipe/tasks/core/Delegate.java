/*
 * Stand-in for MediaPipe Tasks vision (not served): called members only, plus create factories.
 */
package com.google.mediapipe.tasks.core;

public enum Delegate {
  CPU,
  GPU,
}

/*
 * Stand-in for MediaPipe Tasks vision (not served): called members only, plus create factories.
 */
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;
import java.util.Optional;

public class FaceLandmarkerResult {
  private final List<List<NormalizedLandmark>> faceLandmarks;
  private final Optional<List<List<Category>>> faceBlendshapes;
  private final long timestampMs;

  private FaceLandmarkerResult(List<List<NormalizedLandmark>> faceLandmarks, Optional<List<List<Category>>> faceBlendshapes, long timestampMs) {
    this.faceLandmarks = faceLandmarks;
    this.faceBlendshapes = faceBlendshapes;
    this.timestampMs = timestampMs;
  }

  public static FaceLandmarkerResult create(List<List<NormalizedLandmark>> faceLandmarks, Optional<List<List<Category>>> faceBlendshapes, long timestampMs) {
    return new FaceLandmarkerResult(faceLandmarks, faceBlendshapes, timestampMs);
  }

  /** One list of landmarks a face. */
  public List<List<NormalizedLandmark>> faceLandmarks() {
    return faceLandmarks;
  }

  /** One list of blendshape categories a face, present when the options asked for them. */
  public Optional<List<List<Category>>> faceBlendshapes() {
    return faceBlendshapes;
  }
}

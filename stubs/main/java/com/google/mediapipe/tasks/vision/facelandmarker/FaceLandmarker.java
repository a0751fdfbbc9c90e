/*
 * Stand-in for MediaPipe Tasks vision (not served): called members only, plus create factories.
 */
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.Collections;
import java.util.Optional;

/**
 * No model runs here: each frame of a live stream is answered with a result that has no face.
 */
public class FaceLandmarker {
  public interface ResultListener<OutputT, InputT> {
    void run(OutputT result, InputT input);
  }

  public interface ErrorListener {
    void onError(RuntimeException e);
  }

  private final FaceLandmarkerOptions options;
  private boolean closed;

  private FaceLandmarker(FaceLandmarkerOptions options) {
    this.options = options;
  }

  /**
   * The context is ignored and no model is loaded from the base options, unlike MediaPipe, which
   * loads one here.
   */
  public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
    return new FaceLandmarker(options);
  }

  public void detectAsync(MPImage image, long timestampMs) {
    if (closed) {
      throw new IllegalStateException("The landmarker is closed.");
    }
    if (options.runningMode != RunningMode.LIVE_STREAM) {
      throw new IllegalStateException("detectAsync needs the LIVE_STREAM running mode.");
    }
    // Every frame gets an empty landmark list and numFaces is ignored; blendshapes, when asked
    // for, are an empty list too.
    FaceLandmarkerResult result = FaceLandmarkerResult.create(Collections.emptyList(),
        options.outputFaceBlendshapes ? Optional.of(Collections.emptyList()) : Optional.empty(), timestampMs);
    // The listener runs at once on the calling thread, not later as in MediaPipe, and
    // errorListener is never called.
    options.resultListener.run(result, image);
  }

  public void close() {
    closed = true;
  }

  public static class FaceLandmarkerOptions {
    final BaseOptions baseOptions;
    final boolean outputFaceBlendshapes;
    final RunningMode runningMode;
    final int numFaces;
    final ResultListener<FaceLandmarkerResult, MPImage> resultListener;
    final ErrorListener errorListener;

    private FaceLandmarkerOptions(Builder builder) {
      baseOptions = builder.baseOptions;
      outputFaceBlendshapes = builder.outputFaceBlendshapes;
      runningMode = builder.runningMode;
      numFaces = builder.numFaces;
      resultListener = builder.resultListener;
      errorListener = builder.errorListener;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static class Builder {
      private BaseOptions baseOptions;
      private boolean outputFaceBlendshapes;
      private RunningMode runningMode = RunningMode.IMAGE;
      private int numFaces = 1;
      private ResultListener<FaceLandmarkerResult, MPImage> resultListener;
      private ErrorListener errorListener;

      public Builder setBaseOptions(BaseOptions baseOptions) {
        this.baseOptions = baseOptions;
        return this;
      }

      public Builder setOutputFaceBlendshapes(boolean outputFaceBlendshapes) {
        this.outputFaceBlendshapes = outputFaceBlendshapes;
        return this;
      }

      public Builder setRunningMode(RunningMode runningMode) {
        this.runningMode = runningMode;
        return this;
      }

      public Builder setNumFaces(int numFaces) {
        this.numFaces = numFaces;
        return this;
      }

      public Builder setResultListener(ResultListener<FaceLandmarkerResult, MPImage> resultListener) {
        this.resultListener = resultListener;
        return this;
      }

      public Builder setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
      }

      public FaceLandmarkerOptions build() {
        if (runningMode == RunningMode.LIVE_STREAM && resultListener == null) {
          throw new IllegalArgumentException("The LIVE_STREAM running mode needs a result listener.");
        }
        return new FaceLandmarkerOptions(this);
      }
    }
  }
}

/*
 * Stand-in for MediaPipe Tasks vision (not served): called members only, plus create factories.
 */
package com.google.mediapipe.tasks.core;

public class BaseOptions {
  private final String modelAssetPath;
  private final Delegate delegate;

  private BaseOptions(Builder builder) {
    modelAssetPath = builder.modelAssetPath;
    delegate = builder.delegate;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private String modelAssetPath;
    private Delegate delegate = Delegate.CPU;

    public Builder setModelAssetPath(String modelAssetPath) {
      this.modelAssetPath = modelAssetPath;
      return this;
    }

    public Builder setDelegate(Delegate delegate) {
      this.delegate = delegate;
      return this;
    }

    public BaseOptions build() {
      // Only the asset path counts here; MediaPipe also accepts a model buffer or file descriptor.
      if (modelAssetPath == null) {
        throw new IllegalArgumentException("The model asset path is not set.");
      }
      return new BaseOptions(this);
    }
  }
}

/*
 * Stand-in for MediaPipe Tasks vision (not served): called members only, plus create factories.
 */
package com.google.mediapipe.tasks.components.containers;

public class Category {
  private final float score;
  private final int index;
  /**
   * Unlike MediaPipe's Category, the two names have no getters here.
   */
  private final String categoryName;
  private final String displayName;

  private Category(float score, int index, String categoryName, String displayName) {
    this.score = score;
    this.index = index;
    this.categoryName = categoryName;
    this.displayName = displayName;
  }

  public static Category create(float score, int index, String categoryName, String displayName) {
    return new Category(score, index, categoryName, displayName);
  }

  public float score() {
    return score;
  }

  public int index() {
    return index;
  }
}

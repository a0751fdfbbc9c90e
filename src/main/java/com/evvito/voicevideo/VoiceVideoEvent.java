package com.evvito.voicevideo;

/** Sent to native by ordinal: the order must match the native side. */
public enum VoiceVideoEvent {
  VOICE_VIDEO_ERROR,
  VOICE_VIDEO_PERMISSION_CHANGED,
  /**
   * New events go after this one so the earlier ordinals keep their values.
   */
  VOICE_VIDEO_ON_CAMERA_SWITCHED,
}

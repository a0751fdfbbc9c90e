package com.evvito.voicevideo;

/** Sent to native by ordinal: the order must match the native side. */
public enum ErrorCode {
  SUCCESS,
  NEED_CAMERA_PERMISSION,
  NEED_RECORD_AUDIO_PERMISSION,
  NEED_SCREEN_CAPTURE_PERMISSION,
  MINIMUM_VERSION_REQUIRED,
  NO_CAMERA_DETECTED,
  CREATE_CAMERA_ERROR,
  /**
   * New codes go after this one so the earlier ordinals keep their values.
   */
  EXCEPTION,
}

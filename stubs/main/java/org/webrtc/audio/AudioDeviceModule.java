/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc.audio;

import android.media.AudioAttributes;
import android.media.projection.MediaProjection;

public interface AudioDeviceModule {
  long getNativeAudioDeviceModulePointer();

  /** Screen audio is captured through the projection; null captures the microphone alone. */
  void setMediaProjection(MediaProjection mediaProjection);

  void setOutputAudioAttributes(AudioAttributes audioAttributes);

  /** Stops the audio threads; the module is not used afterwards. */
  void release();
}

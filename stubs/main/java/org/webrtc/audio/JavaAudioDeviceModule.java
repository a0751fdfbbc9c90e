/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;

import org.webrtc.NativeHandles;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  private final long nativeAudioDeviceModule = NativeHandles.next();
  private final int audioSource;
  private final boolean useHardwareAcousticEchoCanceler;
  private final boolean useHardwareNoiseSuppressor;
  private MediaProjection mediaProjection;
  private AudioAttributes outputAudioAttributes;

  public static Builder builder(Context context) {
    // The context is dropped here, while public WebRTC's builder keeps it for setting up audio.
    return new Builder();
  }

  public static class Builder {
    private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private boolean useHardwareAcousticEchoCanceler = true;
    private boolean useHardwareNoiseSuppressor = true;

    public Builder setAudioSource(int audioSource) {
      this.audioSource = audioSource;
      return this;
    }

    public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
      this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
      this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
      return this;
    }

    public AudioDeviceModule createAudioDeviceModule() {
      // The settings are only stored, and no audio recording or playback is set up, unlike public
      // WebRTC's module.
      return new JavaAudioDeviceModule(this);
    }
  }

  private JavaAudioDeviceModule(Builder builder) {
    audioSource = builder.audioSource;
    useHardwareAcousticEchoCanceler = builder.useHardwareAcousticEchoCanceler;
    useHardwareNoiseSuppressor = builder.useHardwareNoiseSuppressor;
  }

  @Override
  public long getNativeAudioDeviceModulePointer() {
    return nativeAudioDeviceModule;
  }

  @Override
  public void setMediaProjection(MediaProjection mediaProjection) {
    this.mediaProjection = mediaProjection;
  }

  @Override
  public void setOutputAudioAttributes(AudioAttributes audioAttributes) {
    this.outputAudioAttributes = audioAttributes;
  }

  @Override
  public void release() {
    // Nothing to free: no native threads or GL run in this stand-in.
  }
}

/*
 * Stand-in for the project's own WebRTC build (not served; its engine is native Android code):
 * called members only.
 */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  private static InitializationOptions initializationOptions;

  private final long nativeFactory = NativeHandles.next();
  private final AudioDeviceModule audioDeviceModule;
  private boolean disposed;

  public interface NativeLibraryLoader {
    boolean load(String name);
  }

  public static class InitializationOptions {
    final Context applicationContext;
    final String nativeLibraryName;
    final String fieldTrials;

    private InitializationOptions(Context applicationContext, String nativeLibraryName, String fieldTrials) {
      this.applicationContext = applicationContext;
      this.nativeLibraryName = nativeLibraryName;
      this.fieldTrials = fieldTrials;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      private final Context applicationContext;
      private String nativeLibraryName = "jingle_peerconnection_so";
      private NativeLibraryLoader nativeLibraryLoader = name -> {
        System.loadLibrary(name);
        return true;
      };
      private String fieldTrials = "";

      Builder(Context applicationContext) {
        this.applicationContext = applicationContext;
      }

      public Builder setNativeLibraryName(String nativeLibraryName) {
        this.nativeLibraryName = nativeLibraryName;
        return this;
      }

      public Builder setNativeLibraryLoader(NativeLibraryLoader nativeLibraryLoader) {
        this.nativeLibraryLoader = nativeLibraryLoader;
        return this;
      }

      public Builder setFieldTrials(String fieldTrials) {
        this.fieldTrials = fieldTrials;
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        // The native library is loaded as the options are built; public WebRTC keeps the loader in
        // the options and loads the library in initialize.
        if (!nativeLibraryLoader.load(nativeLibraryName)) {
          throw new UnsatisfiedLinkError("Failed to load " + nativeLibraryName);
        }
        return new InitializationOptions(applicationContext, nativeLibraryName, fieldTrials);
      }
    }
  }

  public static void initialize(InitializationOptions options) {
    // This only stores the options, while public WebRTC also sets up its native side and field
    // trials here.
    initializationOptions = options;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private AudioDeviceModule audioDeviceModule;
    private VideoEncoderFactory videoEncoderFactory;
    private VideoDecoderFactory videoDecoderFactory;

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      this.audioDeviceModule = audioDeviceModule;
      return this;
    }

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      this.videoEncoderFactory = videoEncoderFactory;
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      this.videoDecoderFactory = videoDecoderFactory;
      return this;
    }

    /**
     * Only the audio module reaches the new factory; the encoder and decoder factories set above
     * are dropped, unlike public WebRTC, which hands them to its native factory.
     */
    public PeerConnectionFactory createPeerConnectionFactory() {
      if (initializationOptions == null) {
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
      }
      return new PeerConnectionFactory(audioDeviceModule);
    }
  }

  private PeerConnectionFactory(AudioDeviceModule audioDeviceModule) {
    this.audioDeviceModule = audioDeviceModule;
  }

  private void checkFactoryExists() {
    if (disposed) {
      throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    checkFactoryExists();
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    checkFactoryExists();
    return new AudioTrack(id, source);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    checkFactoryExists();
    return new VideoSource(isScreencast);
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    checkFactoryExists();
    return new VideoTrack(id, source);
  }

  public long getNativePeerConnectionFactory() {
    checkFactoryExists();
    return nativeFactory;
  }

  public void dispose() {
    checkFactoryExists();
    disposed = true;
  }
}

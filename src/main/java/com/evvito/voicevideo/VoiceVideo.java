/*
 * Holds the app-wide WebRTC media state behind static entry points. initialize() builds the EGL
 * context, the codec factories, the Java audio device module and the peer connection factory, and
 * shutdown() releases them after closeEverything(). Audio and camera tracks are created on request
 * and returned as native track pointers, where 0 means failure; failures are also reported to
 * native code through dispatchCustomEvent as event and error ordinals. The camera size is chosen
 * near 128x128 and forced to exactly that size when the closest supported format is far from it.
 * Permission checks and the single-use screen-capture consent come from VoiceVideoPermission,
 * whose listener initialize() registers.
 */
package com.evvito.voicevideo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerationAndroid.CaptureFormat;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Every member is static, so all callers share one factory and one audio device module, and at
 * most one camera capturer, audio source and video source exist at a time.
 */
public class VoiceVideo extends Activity {

  private static final String TAG = "VoiceVideo";

  private static PeerConnectionFactory peerConnectionFactory;
  private static AudioDeviceModule audioDeviceModule;
  private static AudioSource audioSource;
  private static AudioAttributes defaultAudioAttributes;
  private static AudioAttributes livestreamViewerAudioAttributes;
  private static AudioAttributes VAAudioAttributes;
  /**
   * This is the target capture size. It is also the output size used whenever the closest
   * supported camera format differs from it by more than 128 pixels in summed width and height.
   */
  private static final Size forcedVideoCameraResolution = new Size(128, 128);
  /**
   * createCameraCapture sets this to the supported camera size nearest 128x128; it stays null
   * until a camera has been probed.
   */
  private static Size preferredVideoCameraResolution;
  private static SurfaceTextureHelper videoSurfaceTextureHelper;
  private static CameraVideoCapturer camera;
  /**
   * switchCamera's callback updates this asynchronously, and its value is reported as front or
   * back when the first frame arrives.
   */
  private static boolean isFrontCamera;
  private static VideoSource videoSource;
  private static EglBase eglBase;

  private static boolean isLivestreaming;

  /**
   * Must run before any other entry point, because every track, both native pointers and
   * shutdown() use the factory and module built here. Any exception is logged and swallowed, and
   * the fields not yet assigned stay null.
   */
  public static void initialize() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      MediapipeFaceLandmark.init();
    }
    try {
      Context context = Cocos2dxActivity.getContext();
      VoiceVideoPermission.initialize();

      // The loader reports success without loading anything, so the WebRTC native code must
      // already be in the process.
      PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).setNativeLibraryName("ignore_me_im_already_loaded").setNativeLibraryLoader((s) -> {
        return true;
      }).setFieldTrials("WebRTC-SupportVP9SVC/EnabledByFlag_3SL3TL/WebRTC-MediaTekH264/Enabled/").createInitializationOptions());

      eglBase = EglBase.create();
      VideoEncoderFactory videoEncoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true);
      VideoDecoderFactory videoDecoderFactory = new DefaultVideoDecoderFactory(null);

      // The software noise suppressor, echo canceler and gain control are turned on here, while
      // the module below turns the hardware echo canceler and noise suppressor off.
      WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
      WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
      WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
      audioDeviceModule = JavaAudioDeviceModule.builder(context).setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION).setUseHardwareAcousticEchoCanceler(false).setUseHardwareNoiseSuppressor(false).createAudioDeviceModule();

      // setOutputMode uses the three attribute sets built here, and they are built only from API
      // 21; below that they stay null.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        livestreamViewerAudioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build();
        Log.w(TAG, "defaultAudioAttributes initialized");

        defaultAudioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build();

        VAAudioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_GAME).build();
      }

      // The factory takes the module and codec factories built above, and
      // nativeAudioDeviceModule() and nativePeerConnectionFactory() hand those same objects to
      // native code.
      peerConnectionFactory = PeerConnectionFactory.builder().setAudioDeviceModule(audioDeviceModule).setVideoEncoderFactory(videoEncoderFactory).setVideoDecoderFactory(videoDecoderFactory).createPeerConnectionFactory();

      Log.i(TAG, "initialize() success, everything loaded!");
    } catch (Exception x) {
      Log.e(TAG, "initialize", x);
    }
  }

  /**
   * Releases only the capture side (the notification, camera, audio source and texture helper) and
   * leaves the factory usable, so tracks can be created again afterwards.
   */
  public static void closeEverything() {
    ScreenCastForegroundService.closeNotification();
    closeCamera();
    closeAudio();
    if (videoSurfaceTextureHelper != null) {
      videoSurfaceTextureHelper.dispose();
      videoSurfaceTextureHelper = null;
    }
  }

  /**
   * The captures are closed before the factory, module and EGL context they were built on are
   * released. This needs an earlier successful initialize(), since these fields are otherwise
   * null.
   */
  public static void shutdown() {
    Log.i(TAG, "shutdown()");
    closeEverything();
    peerConnectionFactory.dispose();
    audioDeviceModule.release();
    eglBase.release();
    VoiceVideoPermission.shutdown();
  }

  /**
   * Packs the granted access into bits: 1 for camera, 2 for microphone and 4 for a stored
   * screen-capture consent. For example, camera and microphone granted with no consent stored
   * gives 3. Bit 4 clears once an audio track takes the consent.
   */
  public static int getCurrentPermission() {
    int permission = 0;
    if (VoiceVideoPermission.hasPermission(Manifest.permission.CAMERA)) {
      permission |= 1;
    }
    if (VoiceVideoPermission.hasPermission(Manifest.permission.RECORD_AUDIO)) {
      permission |= 1 << 1;
    }
    if (VoiceVideoPermission.screenCaptureIntent() != null) {
      permission |= 1 << 2;
    }
    return permission;
  }

  /**
   * Uses the same bit layout as getCurrentPermission. The result is true only when a runtime
   * permission dialog was launched; VoiceVideoPermission.requestPermission decides which single
   * request is made.
   */
  public static boolean requestPermission(int permission) {
    boolean captureScreen = (permission & (1 << 2)) > 0;
    boolean captureCamera = (permission & 1) > 0;
    boolean captureMicrophone = (permission & (1 << 1)) > 0;
    try {
      return VoiceVideoPermission.requestPermission(captureScreen, captureCamera, captureMicrophone);
    } catch (Exception e) {
      Log.e(TAG, "requestPermission", e);
      return false;
    }
  }

  /**
   * Returns a native track pointer, or 0 when the microphone permission is missing or creation
   * fails.
   */
  public static long createAudioTrack(String id, boolean videoCapturing) {
    return createMixedAudioTrack(id, videoCapturing);
  }

  public static long createVideoTrack(String id) {
    return createCameraCaptureVideoTrack(id);
  }

  /**
   * This raw native handle stays valid until shutdown() disposes the factory.
   */
  public static long nativePeerConnectionFactory() {
    return peerConnectionFactory.getNativePeerConnectionFactory();
  }

  public static long nativeAudioDeviceModule() {
    return audioDeviceModule.getNativeAudioDeviceModulePointer();
  }

  private static final int MODE_CONFERENCE = 0;
  private static final int MODE_LIVE_STREAMER = 1;
  private static final int MODE_LIVE_STREAM_VIEWER = 2;
  /**
   * An unknown mode clears isLivestreaming and changes no audio routing. All three modes set
   * normal audio mode, and only the live streamer mode turns the speakerphone on.
   */
  public static void setOutputMode(int mode) {
    Log.w(TAG, "setOutputMode exception "+mode);
    isLivestreaming = mode == MODE_LIVE_STREAMER;

    AudioManager audioManager = (AudioManager) Cocos2dxActivity.getContext().getSystemService(Context.AUDIO_SERVICE);

    switch (mode) {
      case MODE_CONFERENCE:
        Log.w(TAG, "setOutputMode exception MODE_CONFERENCE");
        audioDeviceModule.setOutputAudioAttributes(VAAudioAttributes);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        break;
      case MODE_LIVE_STREAMER:
        Log.w(TAG, "setOutputMode exception MODE_LIVE_STREAMER");
        audioDeviceModule.setOutputAudioAttributes(defaultAudioAttributes);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        break;
      case MODE_LIVE_STREAM_VIEWER:
        Log.w(TAG, "setOutputMode exception MODE_LIVE_STREAM_VIEWER");
        audioDeviceModule.setOutputAudioAttributes(livestreamViewerAudioAttributes);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        break;
    }
  }

  public static void setCameraFps(int fps) {
    MediapipeFaceLandmark.setCameraFps(fps);
  }

  /**
   * Does nothing when no capturer exists. Otherwise the switch runs asynchronously, and the front
   * or back flag changes only when it completes.
   */
  public static void switchCamera() {
    if (camera == null) {
      return;
    }
    camera.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
      @Override
      public void onCameraSwitchDone(boolean isFrontCameraIn) {
        isFrontCamera = isFrontCameraIn;
      }

      @Override
      public void onCameraSwitchError(String errorDescription) {
        Log.e(TAG, "switchCamera Error: " + errorDescription);
      }
    });
  }

  /**
   * Probes the cameras on first use, which also creates a capturer, and returns -1 if there is no
   * camera. For example, a closest size of 640x480 differs by 512 plus 352, which is more than
   * 128, so 128 is returned; 176x144 differs by 48 plus 16, so 176 is returned.
   */
  public static int cameraWidth() {
    if (preferredVideoCameraResolution == null) {
      if (!createCameraCapture(Cocos2dxActivity.getContext())) {
        return -1;
      }
    }
    boolean needsForce = Math.abs(preferredVideoCameraResolution.width - forcedVideoCameraResolution.width) + Math.abs(preferredVideoCameraResolution.height - forcedVideoCameraResolution.height) > 128;
    return (needsForce ? forcedVideoCameraResolution : preferredVideoCameraResolution).width;
  }

  /**
   * Applies the same rule as cameraWidth and returns the height of the size that wins.
   */
  public static int cameraHeight() {
    if (preferredVideoCameraResolution == null) {
      if (!createCameraCapture(Cocos2dxActivity.getContext())) {
        return -1;
      }
    }
    boolean needsForce = Math.abs(preferredVideoCameraResolution.width - forcedVideoCameraResolution.width) + Math.abs(preferredVideoCameraResolution.height - forcedVideoCameraResolution.height) > 128;
    return (needsForce ? forcedVideoCameraResolution : preferredVideoCameraResolution).height;
  }

  public static void closeAudio() {
    if (audioSource != null) {
      audioSource.dispose();
      audioSource = null;
    }
  }

  /**
   * An interruption while stopping is ignored, so the capturer and source are still disposed and
   * cleared.
   */
  public static void closeCamera() {
    if (camera != null) {
      try {
        camera.stopCapture();
      } catch (InterruptedException ignored) {
      }
      camera.dispose();
      camera = null;
    }
    if (videoSource != null) {
      videoSource.dispose();
      videoSource = null;
    }
  }

  /**
   * Closes any earlier audio source first, so only one exists at a time. When videoCapturing is
   * set, the module also captures device audio through a media projection built from the stored
   * screen-capture consent.
   */
  private static long createMixedAudioTrack(String id, boolean videoCapturing) {
    Activity context = (Activity) Cocos2dxActivity.getContext();
    if (!VoiceVideoPermission.hasPermission(Manifest.permission.RECORD_AUDIO)) {
      dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ERROR, ErrorCode.NEED_RECORD_AUDIO_PERMISSION);
      return 0;
    }
    try
    {
      if (audioSource != null) {
        closeAudio();
      }

      // Clears any projection left from an earlier track, so a plain microphone track does not
      // carry it.
      audioDeviceModule.setMediaProjection(null);

      if (videoCapturing) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ERROR, ErrorCode.MINIMUM_VERSION_REQUIRED);
          return 0;
        }
        Intent mediaProjectionPermissionResultData = VoiceVideoPermission.screenCaptureIntent();
        if (mediaProjectionPermissionResultData == null) {
          dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ERROR, ErrorCode.NEED_SCREEN_CAPTURE_PERMISSION);
          return 0;
        }

        MediaProjectionManager mediaProjectionManager =
          (MediaProjectionManager) context.getApplication().getSystemService(
            Context.MEDIA_PROJECTION_SERVICE);
        // The stored consent Intent is consumed here, so every screen-audio track needs a new user
        // approval. RESULT_OK is the result code the consent screen returned.
        MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, VoiceVideoPermission.takeScreenCaptureIntent());
        audioDeviceModule.setMediaProjection(mediaProjection);
      }
      MediaConstraints audioConstraints = new MediaConstraints();
      audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
      AudioTrack audioTrack = peerConnectionFactory.createAudioTrack(id, audioSource);

      // Only the native pointer is returned, while audioSource is kept so that closeAudio can
      // dispose it.
      return audioTrack.getNativeMediaStreamTrack();
    } catch (Exception x) {
      Log.w(TAG, "createMicrophoneAudioTrack exception", x);
      return 0;
    }
  }

  /**
   * Picks a device, records the supported size nearest 128x128 and creates the capturer without
   * starting it. Returns false only when the enumerator lists no devices.
   */
  private static boolean createCameraCapture(Context context) {
    boolean useCamera2 = Camera2Enumerator.isSupported(context);

    CameraEnumerator enumerator = useCamera2 ? new Camera2Enumerator(context)
      : new Camera1Enumerator();

    // Prefer the first front-facing camera, otherwise fall back to the first one listed
    String chosenDeviceName = null;
    for (String deviceName : enumerator.getDeviceNames()) {
      if (chosenDeviceName == null) {
        chosenDeviceName = deviceName;
      }
      if (enumerator.isFrontFacing(deviceName)) {
        isFrontCamera = true;
        chosenDeviceName = deviceName;
        break;
      }
    }
    if (chosenDeviceName == null) {
      return false;
    }

    List<CaptureFormat> formats = enumerator.getSupportedFormats(chosenDeviceName);
    List<Size> captureSizes = new ArrayList<>(formats.size());
    for (CaptureFormat format: formats) {
      captureSizes.add(new Size(format.width, format.height));
    }
    preferredVideoCameraResolution = CameraEnumerationAndroid.getClosestSupportedSize(captureSizes, forcedVideoCameraResolution.width, forcedVideoCameraResolution.height);

    camera = enumerator.createCapturer(chosenDeviceName, new CameraVideoCapturer.CameraEventsHandler() {
        @Override
        public void onCameraError(String errorDescription) {
          Log.e(TAG, "onCameraError, " + errorDescription);
          // Camera errors reach native code as CREATE_CAMERA_ERROR, with the description as the
          // data string.
          dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ERROR, ErrorCode.CREATE_CAMERA_ERROR, errorDescription);
        }
        @Override
        public void onCameraDisconnected() {
          Log.w(TAG, "onCameraDisconnected");
        }
        @Override
        public void onCameraFreezed(String errorDescription) {
          Log.w(TAG, "onCameraFreezed, " + errorDescription);
        }
        @Override
        public void onCameraOpening(String cameraName) {
          Log.d(TAG, "onCameraOpening, " + cameraName);
        }
        @Override
        public void onFirstFrameAvailable() {
          Log.d(TAG, "onFirstFrameAvailable");
          // The side is reported only once frames flow, using the flag last set by device
          // selection or by a camera switch.
          dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ON_CAMERA_SWITCHED, ErrorCode.SUCCESS, isFrontCamera ? "front" : "back");
        }
        @Override
        public void onCameraClosed() {
          Log.d(TAG, "onCameraClosed");
        }
    });

    return true;
  }

  /**
   * Always starts from a fresh capturer. closeCamera clears any earlier one, including one created
   * by cameraWidth or cameraHeight, and the device is then probed again.
   */
  private static long createCameraCaptureVideoTrack(String id) {
    if (!VoiceVideoPermission.hasPermission(Manifest.permission.CAMERA)) {
      dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ERROR, ErrorCode.NEED_CAMERA_PERMISSION);
      return 0;
    }
    Context context = Cocos2dxActivity.getContext();
    closeCamera();
    if (camera == null) {
      if (!createCameraCapture(context)) {
        dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ERROR, ErrorCode.NO_CAMERA_DETECTED);
        return 0;
      }
    }
    try {
      videoSource = peerConnectionFactory.createVideoSource(false);
      // Uses the same 128-pixel rule as cameraWidth. When the rule applies, the source scales
      // frames to 128x128 at 15 fps while the camera still captures at its preferred size.
      boolean needsForce = Math.abs(preferredVideoCameraResolution.width - forcedVideoCameraResolution.width) + Math.abs(preferredVideoCameraResolution.height - forcedVideoCameraResolution.height) > 128;
      if (needsForce) {
        videoSource.adaptOutputFormat(forcedVideoCameraResolution.width, forcedVideoCameraResolution.height, 15);
      }

      // The helper is reused across tracks and is disposed only in closeEverything.
      if (videoSurfaceTextureHelper == null) {
        videoSurfaceTextureHelper = SurfaceTextureHelper.create("CameraCaptureThread", eglBase.getEglBaseContext());
      }
      // The capturer must be initialized with the texture helper and the source's observer before
      // startCapture is called.
      camera.initialize(videoSurfaceTextureHelper, context, videoSource.getCapturerObserver());

      camera.startCapture(preferredVideoCameraResolution.width, preferredVideoCameraResolution.height, 15);

      VideoTrack videoTrack = peerConnectionFactory.createVideoTrack(id, videoSource);
      videoTrack.setEnabled(true);

      return videoTrack.getNativeMediaStreamTrack();
    } catch (Exception x) {
      Log.w(TAG, "createVideoTrack exception", x);
      dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_ERROR, ErrorCode.EXCEPTION, "createCameraCaptureVideoTrack: " + x.getMessage());
      return 0;
    }
  }

  public static void dispatchCustomEvent(VoiceVideoEvent event, ErrorCode error) {
    dispatchCustomEvent(event, error, "");
  }

  /**
   * Only the enum ordinals cross to native code, so reordering VoiceVideoEvent or ErrorCode
   * changes the numbers native code receives. A positive return value is logged as a failed
   * dispatch.
   */
  public static void dispatchCustomEvent(VoiceVideoEvent event, ErrorCode error, String data) {
    int ret = nativeDispatchCustomEvent(event.ordinal(), error.ordinal(), data);
    if (ret > 0) {
      Log.w(TAG, "dispatchCustomEvent failed, ret="+ret+" event="+event.name()+" data="+data+" error="+error);
    }
  }
  private static native int nativeDispatchCustomEvent(int eventOrdinal, int errorOrdinal, String data);
}

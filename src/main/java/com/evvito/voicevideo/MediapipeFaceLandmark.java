/*
 * Captures front-camera frames with CameraX, runs MediaPipe face landmark detection on them in
 * live-stream mode, and writes blendshape scores, head rotation, pupil offset and eye closure into
 * one direct float buffer shared with native code. start() allocates that buffer once and hands it
 * to native. It then builds the landmarker on a single background executor and binds an RGBA
 * ImageAnalysis use case on the main thread, whose analyzer runs on that same executor. Each frame
 * is rotated, mirrored and passed to detectAsync, and onResult fills fixed buffer slots before
 * calling nativeOnResult. stop() unbinds the camera but keeps the landmarker for the next start().
 */
package com.evvito.voicevideo;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;

import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.plugin.PluginWrapper;

public class MediapipeFaceLandmark {
    private static final String TAG = "MediapipeFaceLandmark";

    /**
     * Assigned in the camera-future listener and cleared in stop(); both run on the main thread,
     * so they never race each other.
     */
    private static ProcessCameraProvider cameraProvider;

    /**
     * Created or replaced only on backgroundExecutor, the same thread that runs detectLiveStream,
     * so a frame never sees a landmarker that is mid-swap.
     */
    private static FaceLandmarker faceLandmarker;
    /**
     * Path of the model behind the current landmarker, compared in createLandmarker so a repeated
     * start() with the same path skips the rebuild.
     */
    private static String faceLandmarkerModelPath;

    // FloatBuffer chứa pupil & blendshape, dùng chung với native,
    // cache lại để chỉ cần đưa qua JNI 1 lần
    private static FloatBuffer floatBuffer;

    // 8 point / mắt
    private static final int[] LEFT_EYE_LANDMARK_INDEX = new int[]{
        130,133,160,159,158,144,145,153
    };
    /**
     * Same layout as the left-eye array: positions 0 and 1 are the corners, 2 to 4 the upper lid,
     * and 5 to 7 the lower lid. getEyeOpen pairs upper[i] with lower[i] by position, so the order
     * matters.
     */
    private static final int[] RIGHT_EYE_LANDMARK_INDEX = new int[]{
        263,362,387,386,385,373,374,380
    };
    // từ 468 - 477 là index của đồng tử nếu bật iris
    private static final int[] LEFT_PUPIL_LANDMARK_INDEX = new int[]{
        468, 469, 470, 471, 472
    };
    /**
     * Only position 0 of each pupil array is read, by pupilPos.
     */
    private static final int[] RIGHT_PUPIL_LANDMARK_INDEX = new int[]{
        473, 474, 475, 476, 477
    };

    /**
     * A single thread serializes landmarker creation with frame analysis, because the analyzer is
     * registered on this same executor.
     */
    private static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Only guards the one-time allocation and native registration of floatBuffer, so start() can
     * be called again after stop().
     */
    private static boolean isInitialized = false;
    // Set by start() and cleared by stop(), so a camera bind still pending at stop() is skipped.
    private static volatile boolean cameraWanted = false;
    /**
     * Read only when start() builds the capture request, so a change takes effect on the next
     * start(), not on a camera that is already bound.
     */
    private static int fpsForLandmarkDetection = 18;
    private static long lastFrameTime = 0;

    public static void start(String modelAssetPath) {
        Cocos2dxActivity context = (Cocos2dxActivity) Cocos2dxActivity.getContext();

        if (!isInitialized) {
            isInitialized = true;

            // tối đa 128 float -> 512 byte, cấp phát sẵn để
            // phía JNI không phải cấp phát float[] lại nữa
            floatBuffer = ByteBuffer.allocateDirect(128 * Float.BYTES)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asFloatBuffer();

            // Native code keeps this buffer. onResult writes only with absolute-index puts, so the
            // buffer position never moves and native reads the same slots every time.
            nativeCacheDirectBuffer(floatBuffer);
        }

        cameraWanted = true;
        // The landmarker is built before the camera provider is requested, so frames normally find
        // it ready; detectLiveStream still drops frames while it is null.
        backgroundExecutor.execute(()-> {
            createLandmarker(modelAssetPath);
            ListenableFuture<ProcessCameraProvider> cameraFuture = ProcessCameraProvider.getInstance(context);
            // The listener runs on the main executor because CameraX requires bindToLifecycle and
            // unbindAll on the main thread.
            cameraFuture.addListener(() -> {
                if (!cameraWanted) return;
                try {
                    cameraProvider = cameraFuture.get();
                } catch (Exception e) {
                    Log.w(TAG, "createCameraProvider exception", e);
                    return;
                }

                CameraSelector cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                    .build();

                // KEEP_ONLY_LATEST drops frames while the analyzer is busy. RGBA output lets plane
                // 0 be copied straight into an ARGB_8888 bitmap.
                ImageAnalysis.Builder analysisBuilder = new ImageAnalysis.Builder()
                    .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888);

                Camera2Interop.Extender<ImageAnalysis> ext = new Camera2Interop.Extender<>(analysisBuilder);
                // A range with equal bounds pins auto-exposure to one frame rate; with the default
                // it becomes Range(18, 18).
                ext.setCaptureRequestOption(
                    CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    new Range<>(fpsForLandmarkDetection, fpsForLandmarkDetection));

                ImageAnalysis analysis = analysisBuilder.build();
                analysis.setAnalyzer(backgroundExecutor, MediapipeFaceLandmark::detectLiveStream);

                try {
                    // Unbinding first keeps repeated start() calls from stacking a second analysis
                    // use case onto the lifecycle.
                    cameraProvider.unbindAll();
                    cameraProvider.bindToLifecycle(context, cameraSelector, analysis);
                } catch (Exception e) {
                    Log.e(TAG, "startCamera exception", e);
                }
            }, ContextCompat.getMainExecutor(context));
        });
     }

    public static void stop() {
        cameraWanted = false;
        PluginWrapper.runOnMainThread(() -> {
            if (cameraProvider != null) {
                cameraProvider.unbindAll();
                cameraProvider = null;
            }
        });
    }

    public static void setCameraFps(int fps) {
        fpsForLandmarkDetection = fps;
    }

    public static void init () {
        // chỉ để gọi static block thôi
    }

    /**
     * Returns early when a landmarker for the same path already exists, including when both paths
     * are null. Otherwise it closes the old one before building a replacement.
     */
    private static void createLandmarker(String path) {
        if ( faceLandmarker != null ) {
            if (Objects.equals(faceLandmarkerModelPath, path)) return;
            faceLandmarker.close();
        }
        faceLandmarkerModelPath = path;

        BaseOptions baseOptions = BaseOptions.builder()
            .setModelAssetPath(path)
            .setDelegate(Delegate.GPU)
            .build();

        // LIVE_STREAM mode delivers results only through the result listener. With one face
        // requested, onResult only ever reads list index 0.
        FaceLandmarker.FaceLandmarkerOptions options = FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(baseOptions)
            .setOutputFaceBlendshapes(true)
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setNumFaces(1)
            .setResultListener(MediapipeFaceLandmark::onResult)
            .setErrorListener(MediapipeFaceLandmark::onError)
            .build();

        faceLandmarker = FaceLandmarker.createFromOptions(Cocos2dxActivity.getContext(), options);
    }

    /**
     * Frames that arrive before the landmarker exists are closed and dropped, so CameraX can
     * deliver the next one.
     */
    private static void detectLiveStream(ImageProxy imageProxy) {
        if (faceLandmarker == null) {
            imageProxy.close();
            return;
        }

        // MediaPipe live-stream detection needs timestamps that increase from frame to frame;
        // uptimeMillis is monotonic.
        long frameTime = SystemClock.uptimeMillis();

        Bitmap bitmapBuffer = Bitmap.createBitmap(
            imageProxy.getWidth(),
            imageProxy.getHeight(),
            Bitmap.Config.ARGB_8888);

        bitmapBuffer.copyPixelsFromBuffer(imageProxy.getPlanes()[0].getBuffer());

        // camera trước: xoay theo ảnh rồi lật ngang
        Matrix matrix = new Matrix();
        matrix.postRotate(imageProxy.getImageInfo().getRotationDegrees());
        // Bitmap.createBitmap with a matrix shifts the transformed bounds back to the origin, so
        // the scale pivot does not change the output placement.
        matrix.postScale(-1f, 1f, imageProxy.getWidth(), imageProxy.getHeight());
        // Closed only after the pixel copy and the last reads of rotation and size, which releases
        // the frame back to the analyzer.
        imageProxy.close();

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapBuffer, 0, 0, bitmapBuffer.getWidth(), bitmapBuffer.getHeight(), matrix, true);
        MPImage mpImage = new BitmapImageBuilder(rotatedBitmap).build();
        // Landmarks come back normalized to this rotated, mirrored image. onResult receives the
        // same image so Vec3 can scale them to pixels.
        faceLandmarker.detectAsync(mpImage, frameTime);
    }

    /**
     * Blendshapes take slots 0 to numBlendshape-1, where numBlendshape is the highest category
     * index plus one; for example, 52 categories indexed 0 to 51 give 52. They must stay below
     * slot 80 to avoid overwriting the neck quaternion.
     */
    private static void onResult(FaceLandmarkerResult faceLandmarkerResult, MPImage mpImage) {

        boolean copied = false;
        int numBlendshape = 0;

        Optional<List<List<Category>>> faceBlendshapes = faceLandmarkerResult.faceBlendshapes();
        if (faceBlendshapes.isPresent()) {
            List<List<Category>> faceBlendshapeList = faceBlendshapes.get();
            if (faceBlendshapeList.size() > 0) {
                List<Category> blendShapeCategory = faceBlendshapeList.get(0);

                for (Category category : blendShapeCategory) {
                    floatBuffer.put(category.index(), category.score());
                    // đám blendshape bắt đầu từ offset 0 trong floatBuffer
                    numBlendshape = Math.max(numBlendshape, category.index() + 1);
                }
                // Set even for an empty category list, in which case native is called with a
                // blendshape count of 0.
                copied = true;
            }
        }

        List<List<NormalizedLandmark>> faceLandmarks = faceLandmarkerResult.faceLandmarks();
        if (faceLandmarks.size() > 0) {
            List<NormalizedLandmark> landmarks = faceLandmarks.get(0);

            // 2 điểm ngang đầu (21, 251) và điểm giữa cằm (397, 172)
            Vec3 headRotation = Vec3.fromRollPitchYaw(
                new Vec3(landmarks.get(21), mpImage),
                new Vec3(landmarks.get(251), mpImage),
                new Vec3(landmarks.get(397), mpImage)
                    .lerp(new Vec3(landmarks.get(172), mpImage), 0.5f));

            // Roll and pitch have their signs flipped; yaw keeps its sign. Each value lies in [-1,
            // 1] as a fraction of π, so multiplying by 180 gives degrees, for example 0.25 becomes
            // 45.
            headRotation.x *= -1f;
            headRotation.y *= -1f;

            floatBuffer.put(BUFFER_OFFSET_NECK_EULER + 0, headRotation.x * 180f);
            floatBuffer.put(BUFFER_OFFSET_NECK_EULER + 1, headRotation.y * 180f);
            floatBuffer.put(BUFFER_OFFSET_NECK_EULER + 2, headRotation.z * 180f);

            // Converts the fractions to radians and damps them to 70 percent: 0.25 becomes about
            // 0.785 rad, then about 0.55 rad.
            headRotation = headRotation.multiply(PI).multiply(0.7f);

            Quaternion q = Quaternion.fromEulerXYZ(headRotation.x, headRotation.y, headRotation.z);

            floatBuffer.put(BUFFER_OFFSET_NECK_QUATERNION + 0, q.x);
            floatBuffer.put(BUFFER_OFFSET_NECK_QUATERNION + 1, q.y);
            floatBuffer.put(BUFFER_OFFSET_NECK_QUATERNION + 2, q.z);
            floatBuffer.put(BUFFER_OFFSET_NECK_QUATERNION + 3, q.w);

            PointF pos0 = pupilPos(landmarks, mpImage, LEFT_EYE_LANDMARK_INDEX, LEFT_PUPIL_LANDMARK_INDEX);
            PointF pos1 = pupilPos(landmarks, mpImage, RIGHT_EYE_LANDMARK_INDEX, RIGHT_PUPIL_LANDMARK_INDEX);

            // The two eyes' pupil offsets are averaged into one gaze value.
            float posX = (pos0.x + pos1.x) * 0.5f;
            float posY = (pos0.y + pos1.y) * 0.5f;

            floatBuffer.put(BUFFER_OFFSET_PUPIL_XY + 0, posX * -1f);
            floatBuffer.put(BUFFER_OFFSET_PUPIL_XY + 1, posY);

            // With max 0.5 and min 0.35, only a narrow band of the lid ratio maps onto 0 to 1.
            float leftEyeOpen = getEyeOpen(landmarks, mpImage, LEFT_EYE_LANDMARK_INDEX, 0.5f,  0.35f);
            float rightEyeOpen = getEyeOpen(landmarks, mpImage, RIGHT_EYE_LANDMARK_INDEX, 0.5f, 0.35f);

            // Stores closure (1 minus openness), with the right eye first and the left eye second.
            floatBuffer.put(BUFFER_OFFSET_EYE_LR + 0, 1f - rightEyeOpen);
            floatBuffer.put(BUFFER_OFFSET_EYE_LR + 1, 1f - leftEyeOpen);

            copied = true;
        }

        // When no face and no blendshapes are found, native is not called and keeps its previous
        // values.
        if (copied) {
            nativeOnResult(numBlendshape);
        }
    }

    /**
     * Slots 80 to 90 follow the blendshape block, leaving slots 91 to 127 of the 128-float buffer
     * unused.
     */
    private static final int BUFFER_OFFSET_NECK_QUATERNION = 80; // 4 float: từ 80 đến 83, lưu quaternion
    private static final int BUFFER_OFFSET_NECK_EULER = 84; // 3 float: từ 84 đến 86, lưu euler rotation
    private static final int BUFFER_OFFSET_PUPIL_XY = 87; // 2 float: từ 87 đến 88, lưu vị trí xy của pupil
    private static final int BUFFER_OFFSET_EYE_LR = 89; // 2 float: từ 89 đến 90, độ nhắm của mắt phải, trái

    private static void onError(RuntimeException e) {
        Log.e(TAG, "Camera exception", e);
    }

    // utils

    private static final float PI = (float) Math.PI;
    private static final float TWO_PI = (float) Math.PI * 2f;

    /**
     * Returns the pupil offset from the eye centre, scaled by eye width. For example, width 40 px,
     * centre x 100 and pupil x 95 give (5 / 20) × 4 = 1. For y, the centre is raised by 0.075 ×
     * width (3 px), so centre y 50 and pupil y 45 give (47 − 45) / 10 × 4 = 0.8.
     */
    private static PointF pupilPos(List<NormalizedLandmark> landmarks, MPImage mpImage, int[] eyeLandmarkIndex, int[] pupilLandmarkIndex) {
        Vec3 eyeLeft = new Vec3(landmarks.get(eyeLandmarkIndex[0]), mpImage);
        Vec3 eyeRight = new Vec3(landmarks.get(eyeLandmarkIndex[1]), mpImage);
        float eyeWidth = eyeLeft.distance(eyeRight, 2);
        Vec3 eyeCenter = eyeLeft.lerp(eyeRight, 0.5f);
        Vec3 pupil = new Vec3(landmarks.get(pupilLandmarkIndex[0]), mpImage);
        return new PointF(
            ((eyeCenter.x - pupil.x) / (eyeWidth / 2f)) * 4f,
            (((eyeCenter.y - eyeWidth * 0.075f) - pupil.y) / (eyeWidth / 4f)) * 4f
        );
    }

    // chỉ đúng với mắt face landmark, từ 0 đến 1
    // 0: đóng, 1: mở
    private static float getEyeOpen(List<NormalizedLandmark> landmarks, MPImage mpImage, int[] eyeLandmarkIndex, float max, float min) {
        // The lid ratio is divided by 0.285, then clamped to [min, max] and rescaled. For example,
        // a ratio of 0.1 gives about 0.351, which maps to about 0.007 (nearly closed). A ratio of
        // 0.15 gives about 0.526, which clamps to 0.5 and maps to 1 (open).
        Vec3 eyeLeft = new Vec3(landmarks.get(eyeLandmarkIndex[0]), mpImage);
        Vec3 eyeRight = new Vec3(landmarks.get(eyeLandmarkIndex[1]), mpImage);

        Vec3 eyeTop0 = new Vec3(landmarks.get(eyeLandmarkIndex[2]), mpImage);
        Vec3 eyeTop1 = new Vec3(landmarks.get(eyeLandmarkIndex[3]), mpImage);
        Vec3 eyeTop2 = new Vec3(landmarks.get(eyeLandmarkIndex[4]), mpImage);

        Vec3 eyeBottom0 = new Vec3(landmarks.get(eyeLandmarkIndex[5]), mpImage);
        Vec3 eyeBottom1 = new Vec3(landmarks.get(eyeLandmarkIndex[6]), mpImage);
        Vec3 eyeBottom2 = new Vec3(landmarks.get(eyeLandmarkIndex[7]), mpImage);

        // Calculate the eye height
        float eyeOpen = getEyeLidRatio(eyeLeft, eyeRight, eyeTop0, eyeTop1, eyeTop2, eyeBottom0, eyeBottom1, eyeBottom2);

        // Check if the eye is closing
        final float thresholdClosed = 0.285f;
        final float thresholdOpen = 2.0f;
        float ratio = clamp(eyeOpen / thresholdClosed, 0.0f, thresholdOpen);

        // Map the ratio from min..max to 0..1
        return (clamp(ratio, min, max) - min) / (max - min);
    }

    // calculating the eye open ratio
    private static float getEyeLidRatio(
        Vec3 pointLeft,
        Vec3 pointRight,
        Vec3 topPoint0,
        Vec3 topPoint1,
        Vec3 topPoint2,
        Vec3 bottomPoint0,
        Vec3 bottomPoint1,
        Vec3 bottomPoint2) {

        // 2D distance, bỏ qua z
        final int distType = 2;

        // Calculate the height of left vertical eye
        float verticalLen0 = topPoint0.distance(bottomPoint0, distType);
        // Calculate the height of middle vertical eye
        float verticalLen1 = topPoint1.distance(bottomPoint1, distType);
        // Calculate the height of right vertical eye
        float verticalLen2 = topPoint2.distance(bottomPoint2, distType);

        // Calculate the width of the eye
        float horizontalLen = pointLeft.distance(pointRight, distType);

        // Calculate the eye open ratio
        return (verticalLen0 + verticalLen1 + verticalLen2) / 3.0f / horizontalLen;
    }

    /**
     * If edge0 is greater than edge1, the result is always edge1.
     */
    private static float clamp(float x, float edge0, float edge1) {
        return Math.min(Math.max(x, edge0), edge1);
    }

    // cache buffer lại phía native, tránh phải tạo lại buffer nhiều lần
    private static native void nativeCacheDirectBuffer(FloatBuffer buffer);
    /**
     * numBlendshape tells native how many leading floats in the shared buffer are blendshape
     * scores.
     */
    private static native void nativeOnResult(int numBlendshape);

    private static class Quaternion {
        float x;
        float y;
        float z;
        float w;

        Quaternion(float x, float y, float z, float w) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
        }

        /**
         * Takes half-angles of each axis and combines them into x, y, z, w. Zero angles give (0,
         * 0, 0, 1), the identity rotation.
         */
        static Quaternion fromEulerXYZ(float roll, float pitch, float yaw) {
            float cr = (float) Math.cos(roll / 2.f);
            float cp = (float) Math.cos(pitch / 2.f);
            float cy = (float) Math.cos(yaw / 2.f);
            float sr = (float) Math.sin(roll / 2.f);
            float sp = (float) Math.sin(pitch / 2.f);
            float sy = (float) Math.sin(yaw / 2.f);
            return new Quaternion(
                sr * cp * cy + cr * sp * sy,
                cr * sp * cy - sr * cp * sy,
                cr * cp * sy + sr * sp * cy,
                cr * cp * cy - sr * sp * sy
            );
        }
    }

    /**
     * A point or direction in pixel space of the analysed image.
     */
    private static class Vec3 {
        float x;
        float y;
        float z;

        /**
         * z is scaled by image width, the same as x, so 3D lengths mix axes on one scale.
         */
        Vec3(NormalizedLandmark landmark, MPImage mpImage) {
            x = landmark.x() * mpImage.getWidth();
            y = landmark.y() * mpImage.getHeight();
            z = landmark.z() * mpImage.getWidth();
        }

        Vec3(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * xUnit runs from origin to x, and zUnit is the normal of the plane through origin, x and
         * z. Pitch comes from zUnit.x, roll from zUnit's y and z, and yaw from the in-plane side
         * vector. Each angle is returned as a fraction of π in [-1, 1].
         */
        static Vec3 fromRollPitchYaw(Vec3 origin, Vec3 x, Vec3 z) {
            Vec3 xUnit = x.subtract(origin);
            Vec3 zUnit = xUnit.cross(z.subtract(origin)).unit();
            Vec3 yUnit = xUnit.unit();
            Vec3 xSide = zUnit.cross(yUnit);

            float pitch = (float) Math.asin(zUnit.x);
            float roll = (float) Math.atan2(-zUnit.y, zUnit.z);
            float yaw = (float) Math.atan2(-xSide.x, yUnit.x);

            return new Vec3(
                normalizeAngle(roll),
                normalizeAngle(pitch),
                normalizeAngle(yaw));
        }

        /**
         * t = 0.5 gives the midpoint, t = 0 gives this vector, and t = 1 gives v.
         */
        Vec3 lerp(Vec3 v, float t) {
            return v.subtract(this).multiply(t).add(this);
        }

        Vec3 add (Vec3 v) {
            return new Vec3(x + v.x, y + v.y, z + v.z);
        }

        Vec3 subtract (Vec3 v) {
            return new Vec3(x - v.x, y - v.y, z - v.z);
        }

        Vec3 multiply (float t) {
            return new Vec3(x * t, y * t, z * t);
        }

        Vec3 cross (Vec3 v) {
            return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
        }

        float length () {
            return (float) Math.sqrt(x*x + y*y + z*z);
        }

        /**
         * A zero-length vector divides by zero here, which yields NaN components.
         */
        Vec3 unit () {
            float l = length();
            return new Vec3(x/l, y/l, z/l);
        }

        /**
         * Type 2 measures only the x and y distance; any other value includes z.
         */
        float distance(Vec3 v, int type) {
            if (type == 2) {
                return (float) Math.sqrt(Math.pow(x - v.x, 2) + Math.pow(y - v.y, 2));
            }

            return (float) Math.sqrt(Math.pow(x - v.x, 2) + Math.pow(y - v.y, 2) + Math.pow(z - v.z, 2));
        }

        /**
         * Wraps the angle into [−π, π] and returns it as a fraction of π. For example, 3π/2 stays
         * 3π/2 after the modulo, drops to −π/2, and returns −0.5.
         */
        static float normalizeAngle (float t) {
            t %= TWO_PI;
            if (t > PI) { t -= TWO_PI; }
            else if (t < -PI) { t += TWO_PI; }
            return t/PI;
        }
    }
}

/*
 * Stand-in for the device's cameras (Robolectric has none): adds a camera to Android's
 * CameraManager with its facing and its output sizes.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public class Cameras {
  public static void add(Context context, String id, int lensFacing, Size... sizes) {
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = shadowOf(characteristics);
    shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
    shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
    // Fixed here, unlike a real device: orientation 270 for a front lens, 90 otherwise, and
    // LIMITED hardware level.
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, lensFacing == CameraCharacteristics.LENS_FACING_FRONT ? 270 : 90);
    StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
    for (Size size : sizes) {
      map.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size);
    }
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
    shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
  }
}

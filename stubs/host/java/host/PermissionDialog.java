/*
 * Stand-in for the system's runtime-permission and screen-capture consent dialogs (no system UI
 * here): the user answers the activity's pending request, and the answer comes back through the
 * activity's result path.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;

import org.robolectric.shadows.ShadowActivity;

public class PermissionDialog {
  /** Grants the asked permissions, but denies those named; returns what was asked. */
  public static String[] answer(Activity activity, String... denied) {
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[asked.length];
    for (int i = 0; i < asked.length; i++) {
      results[i] = java.util.Arrays.asList(denied).contains(asked[i]) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
      if (results[i] == PackageManager.PERMISSION_GRANTED) {
        shadowOf(activity.getApplication()).grantPermissions(asked[i]);
      }
    }
    Intent answer = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
    return asked;
  }

  /** Answers the screen-capture consent dialog; a granted consent carries the projection token. */
  public static void consent(Activity activity, boolean granted) {
    Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
    Bundle token = new Bundle();
    token.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
    shadowOf(activity).receiveResult(dialog, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().putExtras(token));
  }
}

/*
 * Stand-in for Google Play's install referrer service (no Play Store here): installs
 * com.android.vending in Robolectric's package manager and binds a service that answers with the
 * referrer it is given.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowPackageManager;

public class PlayStore {
  private static final String PACKAGE = "com.android.vending";
  private static final ComponentName SERVICE = new ComponentName(PACKAGE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

  public static void install(Application app, String referrer, long clickSeconds, long installSeconds, boolean instant) {
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.versionCode = 80837300;
    pm.installPackage(info);
    pm.addServiceIfNotPresent(SERVICE);
    pm.addIntentFilterForService(SERVICE, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
    shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, new IGetInstallReferrerService.Stub() {
      @Override
      public Bundle c(Bundle request) {
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        answer.putLong("referrer_click_timestamp_seconds", clickSeconds);
        answer.putLong("install_begin_timestamp_seconds", installSeconds);
        answer.putBoolean("google_play_instant", instant);
        return answer;
      }
    });
  }
}

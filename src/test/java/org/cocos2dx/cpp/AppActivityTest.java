package org.cocos2dx.cpp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaltatia.tracker.BulkLogMgr;

import host.PlayStore;
import host.TrackerServer;

import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
  @Test
  public void launchSetsEachPlugInGoing() throws Exception {
    TrackerServer server = TrackerServer.start();
    try {
      PlayStore.install(RuntimeEnvironment.getApplication(), "utm_source=ads", 100, 200, false);
      AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
      assertSame(activity, Cocos2dxActivity.getContext());
      shadowOf(Looper.getMainLooper()).idle();

      TrackerServer.Request install = server.take("/TrackClickInstall/log_directclient.php");
      assertNotNull(install);
      // The surrounding '&' make each check match a whole field, not part of another; the
      // referrer's '=' arrives encoded as %3D.
      assertTrue(install.query, install.query.contains("&actiontype=INSTALL&"));
      assertTrue(install.query, install.query.contains("&Referrer=utm_source%3Dads&"));

      // No init() call here: the shared instance is expected to be initialised by the launch
      // already.
      BulkLogMgr.getInstance().addCustomLog("lobby");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      TrackerServer.Request bulk = server.take("/TrackClickInstall/log_directstep.php");
      assertNotNull(bulk);
      assertTrue(bulk.query, bulk.query.contains("&LogName=BULK_STEP_LOG&"));
    } finally {
      server.stop();
    }
  }
}

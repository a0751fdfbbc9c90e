/*
 * Checks the AppsFlyer plug-in through the lines it logs under the CocosAppsFlyer tag: startup on
 * launch, and how logEvent turns a JSON description into one event.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
  private Activity activity;

  @Before
  public void launch() {
    activity = Robolectric.buildActivity(AppActivity.class).setup().get();
  }

  private static List<String> logs() {
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CocosAppsFlyer")) {
      lines.add(item.msg);
    }
    return lines;
  }

  @Test
  public void onCreateFindsTheDevKeyAndStartsTheSdk() {
    assertTrue(logs().toString(), logs().contains("AppsFlyer init"));
  }

  @Test
  public void logEventSendsOneMapWithIntegersWinning() {
    // Drops the launch's lines so only this call's remain.
    ShadowLog.clear();
    // level appears both as a string and as an integer; the integer must win, so the sent map ends
    // with three entries.
    new AppsFlyer(activity).logEvent("{\"key\":\"af_level\",\"sParams\":{\"level\":\"seven\",\"mode\":\"ranked\"},"
        + "\"dParams\":{\"score\":2.5},\"iParams\":{\"level\":7}}");
    String sent = logs().get(logs().size() - 1);
    assertTrue(sent, sent.startsWith("logEvent af_level -> {"));
    for (String entry : new String[]{"level=7", "mode=ranked", "score=2.5"}) {
      assertTrue(sent, sent.contains(entry));
    }
    // Three '=' signs means exactly three entries, which holds only while no key or value contains
    // '='.
    assertEquals(sent, 3, sent.split("=").length - 1);
  }

  @Test
  public void logEventWithoutKeySendsNothing() {
    ShadowLog.clear();
    new AppsFlyer(activity).logEvent("{\"sParams\":{\"mode\":\"ranked\"}}");
    // Without a key only the string param is logged and no logEvent line follows.
    assertEquals(List.of("SKey: mode->ranked"), logs());
  }
}

package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.PlayStore;
import host.TrackerServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GSNTrackerTest {
  private static final String REFERRER = "gclid&utm_source=ads&utm_campaign=spring";
  private static final String STEP = "/TrackClickInstall/log_directstep.php";
  private static final String CLIENT = "/TrackClickInstall/log_directclient.php";

  private TrackerServer server;
  private AppActivity activity;

  @Before
  public void launch() throws Exception {
    // Started first, because start() sets the system properties that send tracker traffic to this
    // server, and launching the activity already sends the install report.
    server = TrackerServer.start();
    // Installed before the activity is built so the referrer lookup made on launch can find it;
    // instant=true is later reported as InstantLauncher=1.
    PlayStore.install(RuntimeEnvironment.getApplication(), REFERRER, 11, 22, true);
    activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @After
  public void stop() {
    server.stop();
  }

  /**
   * Splits on every '&' and then on the first '=' only, decoding after splitting so an encoded '&'
   * or '=' inside a value survives: "a=1&b=x%3Dy" gives a=1 and b=x=y. A pair without '=' throws,
   * and a repeated key keeps its last value.
   */
  private static Map<String, String> fields(String encoded) {
    Map<String, String> fields = new HashMap<>();
    for (String pair : encoded.split("&")) {
      String[] kv = pair.split("=", 2);
      fields.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    return fields;
  }

  private static String md5(String text) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  /** The sig the server expects: md5 of the signed prefix, unique id, actiontime's last 6 digits and the action type. */
  private static String expectedSig(String prefix, Map<String, String> f, String actionType) throws Exception {
    // Only the last 6 characters of actiontime are signed, so 1234567890 contributes 567890; an
    // actiontime shorter than 6 makes substring throw.
    String time = f.get("actiontime");
    return md5(prefix + f.get("uniqueid") + time.substring(time.length() - 6) + actionType);
  }

  @Test
  public void logCustomSendsSignedStepLogWithTheSetup() throws Exception {
    // Spaces, an ampersand and accents must arrive whole and be signed byte for byte.
    GSNTrackerServices.setPartnerID("P 7");
    GSNTrackerServices.setAppInfo("Đua & xe", "7.1 beta");
    // The tab and newline in the extra data are expected to be stripped, leaving tab=gems.
    GSNTrackerServices.logCustom("open_shop", "tab\t=gems\n");
    Map<String, String> f = fields(server.take(STEP).query);
    assertEquals("P 7", f.get("partnerid"));
    assertEquals("Đua & xe", f.get("appname"));
    assertEquals("Android", f.get("appOS"));
    assertEquals("7.1 beta", f.get("appVersion"));
    assertEquals("CUSTOM_LOG", f.get("actiontype"));
    assertEquals("com.bribevio.dummy2.th", f.get("PackageName"));
    assertEquals("open_shop", f.get("LogName"));
    assertEquals("tab=gems", f.get("ExtraData"));
    assertEquals(expectedSig("P 7Đua & xe", f, "CUSTOM_LOG"), f.get("sig"));
  }

  @Test
  public void logClientCustomPostsHmacSignedParam() throws Exception {
    GSNTrackerServices.logClientCustom(activity, "buy", "gem", "10", "shop", "x");
    TrackerServer.Request request = server.take("/api/log/logclient2");
    assertEquals("POST", request.method);
    Map<String, String> f = fields(request.body);
    String param = f.get("param");
    // The -1 limit keeps trailing empty fields, so a param ending in '$' still yields seven parts.
    String[] parts = param.split("\\$", -1);
    assertEquals(List.of("Android", "com.bribevio.dummy2.th", parts[2], "gem", "10", "shop", "x"), List.of(parts));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec("YOUR_HMAC_SECRET".getBytes(), "HmacSHA256"));
    // The MAC covers the action name followed by the raw param, then Base64 encoded.
    assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(("buy" + param).getBytes())), f.get("mac"));
    assertEquals("", f.get("sessionKey"));
  }

  @Test
  public void bulkLogSendsOneChainedBatchOfWhatCameAfterInit() throws Exception {
    BulkLogMgr mgr = new BulkLogMgr();
    // Added before init() and expected to be dropped: the batch holds only the three logs that
    // follow.
    mgr.addLog("early", "p0", "0", "", "g", "start", "click", "open", "0");
    mgr.init(activity);
    mgr.addLog("spring", "p1", "1", "", "g", "start", "click", "open", "1");
    mgr.addLog("spring", "p1", "2", "", "g", "done", "click", "close", "2");
    mgr.addCustomLog("lobby");
    // Advancing the main looper 200 ms is expected to flush all queued logs as one step log.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    Map<String, String> f = fields(server.take(STEP).query);
    assertEquals("BULK_STEP_LOG", f.get("LogName"));
    JSONArray batch = new JSONArray(f.get("ExtraData"));
    assertEquals(3, batch.length());
    assertEquals("spring", batch.getJSONObject(0).getString("campaign"));
    // Chaining: the first entry has no predecessor, and the second carries the first's step and
    // time as lastStep and lastTime.
    assertFalse(batch.getJSONObject(0).has("lastStep"));
    assertEquals("2", batch.getJSONObject(1).getString("step"));
    assertEquals("1", batch.getJSONObject(1).getString("lastStep"));
    assertEquals(batch.getJSONObject(0).getLong("time"), batch.getJSONObject(1).getLong("lastTime"));
    assertEquals("lobby", batch.getJSONObject(2).getString("group"));
  }

  @Test
  public void installIsReportedOnlyForTheFirstReferrer() throws Exception {
    Map<String, String> f = fields(server.take(CLIENT).query);
    assertEquals("INSTALL", f.get("actiontype"));
    assertEquals(REFERRER, f.get("Referrer"));
    assertEquals("11", f.get("ReferrerClickTime"));
    assertEquals("22", f.get("AppInstallTime"));
    assertEquals("1", f.get("InstantLauncher"));
    assertEquals(expectedSig("GSN", f, "INSTALL"), f.get("sig"));

    // A second referrer lookup must send nothing: the poll on the shared queue waits 1 s and any
    // request at all fails the test.
    new GSNInstallReferrer(activity);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(server.requests.poll(1, TimeUnit.SECONDS));
  }

  @Test
  public void referrerValuesAreReadOutOfIt() {
    GSNInstallReferrer referrer = new GSNInstallReferrer(activity);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("ads", referrer.getKeyReferrerParam("utm_source"));
    // An absent key and the bare gclid, which has no '=', both read as empty strings.
    assertEquals("", referrer.getKeyReferrerParam("utm_term"));
    assertEquals("", referrer.getKeyReferrerParam("gclid"));
    assertEquals("utm_source=ads", referrer.getStringInSplit(referrer.getReferrer(), "&", 1));
    // Index 3 is past the last of the three '&' parts, so it reads as empty rather than throwing.
    assertEquals("", referrer.getStringInSplit(referrer.getReferrer(), "&", 3));
  }
}

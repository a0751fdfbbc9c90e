/*
 * Sends install and custom analytics events from an Android app to HTTP endpoints. A static
 * singleton created by initTracker gathers device and app details into URL-encoded fields, static
 * setters fill partner and app info, and a region index picks the endpoint URLs. Each event stamps
 * actionTime and actionType, signs them with an MD5 hex digest, builds a GET query from
 * baseLogParams and hands it to a background thread that requests it and logs the reply.
 * logClientCustom instead POSTs a form body signed with HMAC-SHA256. initTracker must run before
 * the setters and log methods, because they all read the singleton.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GSNTrackerServices extends GSNTracker {
    // Singleton
    private static GSNTrackerServices _inst = null;

    /**
     * Shared request state: the device fields are URL-encoded once in initApp and later appended
     * raw. actionTime, actionType and signature are overwritten by every send, so calls that run
     * at the same time can mix them.
     */
    protected String partnerId;
    protected String signature;
    protected String appName;
    protected String appOS;
    protected String appVersion;
    protected String uniqueId;
    protected String actionTime;
    protected String actionType;
    protected String AAIDorIDFV;
    protected String sessionStartTime;
    protected String osVersion;
    protected String deviceModel;
    protected String deviceIP;
    protected String packageName;
    protected String networkOperator;
    protected String networkName;
    protected String deviceInfo;
    /**
     * Endpoint bases ending in '?', so query parameters can be appended directly. changeLocalURL
     * sets all three, but clear sets only urlRequest and urlLog.
     */
    protected String urlRequest;
    protected String urlLog;
    protected String urlDirect;

    // Context
    protected Context _context;

    /* Constructors Initializer */
    public GSNTrackerServices(){
        // Puts every field into its default state before initApp fills in device data.
        clear();
    }

    //region SDK Methods
    public static void initTracker(Context iContext){
        try {
            GSNTracker.LogD("GSNTracker 3.9.7");
            // Replaces any earlier instance, so each call gathers device data again and drops
            // values set by earlier setter calls.
            _inst = new GSNTrackerServices();
            _inst.initApp(iContext);
            // Integer.getInteger reads the JVM system property "gsn.tracker.region" and falls back
            // to 1 when it is absent or not a number.
            changeLocalURL(Integer.getInteger("gsn.tracker.region", 1));
        }catch (Exception e){
            LogD("initTrackerServices error "+e.getMessage());
        }
    }

    /**
     * Chooses the endpoint set by index. Indexes 1 to 4 use fixed regional hosts and 0 uses a
     * configurable test host. Any other index leaves the URLs unchanged.
     */
    public static void changeLocalURL(int index){
        try {
            // Test mode is on only for index 0 and is switched off for every other index,
            // including ones with no matching case.
            _inst._testSDK = (index==0);
            switch (index){
                case 1:{
                    _inst.urlRequest = "https://log-vn.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://log-vn.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://log-vn.example/TrackClickInstall/log_directstep.php?";
                    break;
                }
                case 2:{
                    _inst.urlRequest = "https://log-sea.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://log-sea.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://log-sea.example/TrackClickInstall/log_directstep.php?";
                    break;
                }
                case 3:{
                    _inst.urlRequest = "https://log-in.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://log-in.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://log-in.example/TrackClickInstall/log_directstep.php?";
                    break;
                }
                case 4:{
                    _inst.urlRequest = "https://log-br.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://log-br.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://log-br.example/TrackClickInstall/log_directstep.php?";
                    break;
                }
                case 0:{
                    // Reads the test host from a JVM system property so that test runs can point
                    // at another server without code changes.
                    String testHost = System.getProperty("gsn.tracker.testHost", "https://203.0.113.28");
                    _inst.urlRequest = testHost + "/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = testHost + "/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = testHost + "/TrackClickInstall/log_directstep.php?";
                    break;
                }
            }
            // Wrapped in try because _inst is null before initTracker. The resulting
            // NullPointerException is caught, only a log line is written, and the call has no
            // effect.
            LogD("changeLocalURL " + index + " : " + _inst.urlRequest);
        }catch (Exception e){
            LogD("changeLocalURL Error");
        }
    }

    public static void setPartnerID(String aPartnerId){
        try{
            // If initTracker has not run, _inst is null. The exception is caught and the partner
            // ID is dropped, so the default from clear stays.
            _inst.partnerId = aPartnerId;
        }catch (Exception e){
            LogD("setPartnerId Error");
        }
    }

    public static void setAppInfo(String appName, String appVersion){
        try{
            _inst.appName = appName;
            _inst.appVersion = appVersion;
            // The OS name is always fixed to "Android", whatever the caller passes.
            _inst.appOS = "Android";
        }catch (Exception e){
            LogD("setAppInfo Error");
        }
    }

    public static void logCustom(String iName, String iExtra) {
        try {
            // Runs synchronously only up to handing the URL to sendLogDebug. The network call
            // itself happens on another thread.
            _inst.sendLogCustom(iName, iExtra);
        } catch (Exception e) {
            Log.e("GSNTracker 3.9.7", "logCustom " + e.getMessage());
        }
    }

    public static void logClientCustom(Context ctx, String action, String param1, String param2, String param3, String param4) {
        // Unlike the other static entry points, this one creates the singleton on demand, so it
        // also works without a prior initTracker call.
        if (_inst == null) {
            initTracker(ctx);
        }

        // param: =>> "a$b$c$d$e$f$g"
        // mac: =>> Base64( hmac_sha256( action + param ) )
        // sessionKey: =>> ""
        String param = _inst.buildParam(param1, param2, param3, param4);
        // The MAC is computed over the raw, unencoded action and param. The server must URL-decode
        // the body before it checks the MAC.
        String mac = _inst.hmacSha256(action+param);
        // The MAC from Base64.DEFAULT ends in a line break, and formatString encodes it as %0A
        // together with '+', '/' and '='. The action itself is not encoded.
        String data = "action=" + action + "&param=" + formatString(param) + "&sessionKey=&mac=" + formatString(mac);

        // The portal host comes from a JVM system property with a default, and the fixed API path
        // is appended to it.
        String urlRequest = System.getProperty("gsn.tracker.portal", "https://portal.example") + "/api/log/logclient2";
        Log.e("GSNTracker 3.9.7", "logClientCustom url :" + urlRequest);
        Log.e("GSNTracker 3.9.7", "logClientCustom name :" + action);
        Log.e("GSNTracker 3.9.7", "logClientCustom param :" + param);
        Log.e("GSNTracker 3.9.7", "logClientCustom mac :" + mac);
        // Each call creates a new poster with its own executor, so this method returns before the
        // request is sent.
        TrackerPostServices trackerPostService = new TrackerPostServices();
        trackerPostService.execute(urlRequest, data);
    }

    protected String buildParam(String param1, String param2, String param3, String param4) {
        // Joins the platform, package and device ID with the four caller values using '$'. With p1
        // to p4 set to "a","b","c","d" the tail is "$a$b$c$d". Null params appear as the text
        // "null".
        return "Android" + "$" + packageName + "$" + uniqueId + "$" + param1 + "$" + param2 + "$" + param3 + "$" + param4;
    }

    /**
     * Returns the Base64 encoding of HMAC-SHA256 over data. Both key and data use the platform
     * default charset. Any failure yields an empty string.
     */
    protected String hmacSha256(String data) {
        try {
            String secret = "YOUR_HMAC_SECRET";
            Mac m = Mac.getInstance("HmacSHA256");
            SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            m.init(keySpec);
            return Base64.encodeToString(m.doFinal(data.getBytes()), Base64.DEFAULT);
        } catch (Exception ex) {
            return "";
        }
    }
    //endregion

    //region Setup Methods
    @Override
    protected void clear(){
        _context = null;
        // Empty strings rather than nulls, so the later string concatenation and length checks in
        // generateActionTime do not see null for these fields.
        urlRequest = "https://log-legacy.example/TrackClickInstall/log_directclient.php?";
        urlLog = "https://log-legacy.example/TrackClickInstall/log_direct_debug.php?";
        partnerId = "GSN";
        appName = "";
        appOS = "";
        appVersion = "";
        uniqueId = "";
        actionTime = "";
        actionType = "";
        deviceInfo = "";
        signature = "";
    }

    protected void initApp(Context iContext){
        // Placeholder values that stay in place when the lookup below fails, so the server can
        // tell which probe failed.
        String iDeviceID = "uniqueId_error";
        String iDeviceName = "model_error";
        String iDeviceIP = "ip_error";
        String iOSVersion;
        String iNetworkOperator;
        String iNetworkName;
        String iDeviceInfo;
        _context = iContext;
        // Taken once per initialisation, so every event in the process reports the same session
        // start in milliseconds.
        sessionStartTime = String.valueOf(System.currentTimeMillis());

        try {
            // Each probe has its own try, so one failure keeps only that placeholder and the
            // remaining lookups still run.
            iDeviceID = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }

        try {
            iDeviceName = Build.MANUFACTURER + "_" + Build.MODEL;
        } catch (Exception e) {
        }

        try {
            WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
            int ip = wifiManager.getConnectionInfo().getIpAddress();
            // WifiManager returns the IPv4 address with its lowest byte first. Shifting by 0, 8,
            // 16 and 24 bits and masking with 0xFF puts the lowest byte in the first dotted
            // position and the highest byte in the last.
            iDeviceIP = (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
        } catch (Exception ex) {
            Log.e("GSNTracker", "Network Error " + ex.getMessage());
        }

        iOSVersion = Build.VERSION.RELEASE;

        // The operator code and name come from the active network. The code is typically the
        // numeric MCC+MNC string.
        TelephonyManager telephonyManager = ((TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE));
        iNetworkOperator = telephonyManager.getNetworkOperator();
        iNetworkName = telephonyManager.getNetworkOperatorName();

        // region DeviceInfo
        String builder = "{";
        //Device IP
        builder += "\"IP\":\"" + iDeviceIP + "\",";
        //DeviceModel
        builder += "\"DeviceModel\":\"" + iDeviceName + "\",";
        //DeviceID
        builder += "\"DeviceID\":\"" + iDeviceID + "\",";
        //MAC
        builder += "\"MAC\":\"\",";
        //OSVersion
        builder += "\"OSVersion\":\"" + iOSVersion + "\"";
        builder += "}";
        // A hand-built JSON object. Values are inserted without JSON escaping, and MAC is always
        // empty.
        iDeviceInfo = builder;
        // endregion

        // region GLOBAL
        networkOperator = formatString(iNetworkOperator);
        networkName = formatString(iNetworkName);
        osVersion = formatString(iOSVersion);
        deviceModel = formatString(iDeviceName);
        // These fields are encoded here once, which is why baseLogParams appends them without
        // calling formatString again.
        uniqueId = formatString(iDeviceID);
        packageName = formatString(_context.getPackageName());
        deviceIP = formatString(iDeviceIP);
        deviceInfo = formatString(iDeviceInfo);
        // endregion
    }
    //endregion

    //region PROTECTED Methods
    @Override
    protected void initSignature() {
        // Sign_VDB = md5(PartnerID+AppName+UniqueID+ActionTime+ActionType)
        String iSignString;
        // Concatenates partner, app name, device ID, the last six digits of actionTime and the
        // action type. actionTime must already be set for the current event, or the signature
        // covers a stale time.
        iSignString = partnerId + appName + uniqueId + generateActionTime() + actionType;
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(iSignString.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            // Builds lowercase hex with two characters per byte, giving 32 characters. Masking
            // with 0xFF turns a negative byte such as -1 into 255, which is "ff", and the loop
            // pads 0x0A from "a" to "0a".
            for(byte b : messageDigest) {
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            // Stored in the shared field, from which the send methods read it when they append
            // "&sig=".
            signature = hexString.toString();
        }catch (Exception e){
            signature = "md5_error_encrypt";
            LogD("String-MD5 encrypt error");
        }
    }

    @Override
    protected String generateSignature(String iPartnerId, String iAppName) {
        // Sign_VDB = md5(PartnerID+AppName+UniqueID+ActionTime+ActionType)
        String iSignString;
        String signature;
        // Same recipe as initSignature, but uses the passed partner and app instead of the fields
        // and returns the hex rather than storing it. The local variable hides the signature
        // field.
        iSignString = iPartnerId + iAppName + uniqueId + generateActionTime() + actionType;
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(iSignString.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for(byte b : messageDigest) {
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            signature = hexString.toString();
        }catch (Exception e){
            signature = "md5_error_encrypt";
            LogD("String-MD5 encrypt error");
        }
        return signature;
    }

    @Override
    protected void initSignatureLog() {
        // Sign_VDB = md5(AppName+UniqueID+ActionTime+ActionType)
        String iSignString;
        // Leaves out the partner ID, so it yields a different digest from initSignature for the
        // same event.
        iSignString = appName + uniqueId + generateActionTime() + actionType;
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(iSignString.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for(byte b : messageDigest) {
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            signature = hexString.toString();
        }catch (Exception e){
            signature = "md5_error_encrypt";
            LogD("String-MD5 encrypt error");
        }
    }

    @Override
    protected void initSignatureDirect() {
        // Sign_VDB = md5(PartnerID+AppName+UniqueID+ActionTime+ActionType)
        String iSignString;
        // Same inputs as initSignature, used by custom events that go to the urlDirect endpoint.
        iSignString = partnerId + appName + uniqueId + generateActionTime() + actionType;
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(iSignString.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for(byte b : messageDigest) {
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            signature = hexString.toString();
        }catch (Exception e){
            signature = "md5_error_encrypt";
            LogD("String-MD5 encrypt error");
        }
    }


    // The fields that every GET log carries.
    protected String baseLogParams() {
        // Returns a query string with no leading '?' or '&', so callers append it directly after a
        // base URL that ends in '?'.
        String urlString = "";
        urlString += "partnerid=" + formatString(partnerId);
        urlString += "&appname=" + formatString(appName); //appName
        urlString += "&appOS=" + formatString(appOS);
        urlString += "&appVersion=" + formatString(appVersion);
        // Fields that initApp already encoded, and the digits-only time and action values, are
        // appended without formatString so they are not encoded twice.
        urlString += "&uniqueid=" + uniqueId; //DeviceID
        urlString += "&actiontype=" + actionType;
        urlString += "&actiontime=" + actionTime;
        urlString += "&SDKVersion=3.9.7";
        urlString += "&IP=" + deviceIP;
        urlString += "&OSVersion=" + osVersion;
        urlString += "&DeviceModel=" + deviceModel;
        urlString += "&NetworkOperator=" + networkOperator;
        urlString += "&NetworkName=" + networkName;
        // Nothing shown assigns AAIDorIDFV. While it is null, formatString sends an empty value.
        urlString += "&AAIDorIDFV=" + formatString(AAIDorIDFV);
        urlString += "&PackageName="+packageName;
        urlString += "&SessionStartTime="+sessionStartTime;
        return urlString;
    }

    @Override
    protected void sendLogCustom(String iType, String iData){
        try {
            // The time has to be set before signing, because the signature hashes its last six
            // digits.
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = "CUSTOM_LOG";
            initSignatureDirect();

            String urlString = urlDirect;

            {
                // Custom events use the urlDirect base, which exists only after changeLocalURL has
                // set it.
                urlString += baseLogParams();

                // Append
                urlString += "&LogName=" + formatString(iType);
                urlString += "&ExtraData=" + formatString(iData);
            }

            // The signature is appended last and is not part of the signed text. The server
            // recomputes it from the partnerid, appname, uniqueid, actiontime and actiontype
            // parameters.
            urlString += "&sig=" + signature;
            sendLogDebug(actionType, urlString);
        } catch (Exception ex) {
            Log.e("GSNTracker 3.9.7", "sendLogScreenView Exception " + ex.getMessage());
        }
    }

    @Override
    protected void sendLogInstall(String referrer, String clickTime, String installTime, String instantLauncher){
        try {
            // Same order as sendLogCustom: stamp the time and type, sign, then build and send the
            // URL.
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = "INSTALL";
            initSignature();

            // Install events use the urlRequest base and add the referrer and timing values passed
            // in by the caller.
            String urlString = urlRequest + baseLogParams();
            urlString += "&Referrer=" + formatString(referrer);
            urlString += "&ReferrerClickTime=" + formatString(clickTime);
            urlString += "&AppInstallTime=" + formatString(installTime);
            urlString += "&InstantLauncher=" + formatString(instantLauncher);
            urlString += "&sig=" + signature;
            sendLogDebug(actionType, urlString);
        } catch (Exception ex) {
            Log.e("GSNTracker 3.9.7", "sendLogInstall Exception " + ex.getMessage());
        }
    }

    @Override
    protected void sendLogDebug(final String type, final String url){
        try {
            // Moves the network work off the caller's thread. Failures are only logged, and the
            // event is not retried.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TrackerServices trackerService = new TrackerServices();
                        trackerService.execute(url, type);
                    }catch (Exception e){
                        GSNTracker.LogD("sendLogDebug Thread Exception " + e.getMessage());
                    }
                }
            }).start();
        }catch (Exception ex){
            GSNTracker.LogD("sendLogDebug Exception "+ex.getMessage());
        }
    }

    @Override
    protected String generateActionTime() {
        String timeReturn;
        // Keeps the last six characters. For actionTime "1234567890123" the result is "890123".
        // Values of six characters or fewer are returned whole.
        if (actionTime.length() > 6) {
            timeReturn = actionTime.substring(actionTime.length() - 6, actionTime.length());
        } else {
            timeReturn = actionTime;
        }
        return timeReturn;
    }

    protected static String filterString(String iString){
        // A null input is returned as null. formatString guards this by replacing null with an
        // empty string first.
        if(iString==null) return  iString;
        String temp = iString;
        try{
            for (int i = 0; i < FILTER_STRING.length; i++) {
                String str = FILTER_STRING[i];
                // Repeats the removal until no match is left, because one removal can create a new
                // match. With the entry "ab", "aabb" becomes "ab" and then "".
                while(temp.indexOf(str)>-1){
                    temp = temp.replace(str,"");
                }
            }
            iString = temp;
        }catch (Exception e){
            GSNTracker.LogD("FilterString error !");
        }
        return iString;
    }

    protected static String formatString(String iString) {
        // Null becomes an empty string, so query values never carry the text "null".
        if(iString == null){
            iString = "";
        }
        try {
            iString = filterString(iString);
        } catch (Exception ex) {
            iString = "filter_" + iString;
        }
        try {
            // Form-style UTF-8 encoding: a space becomes '+', '&' becomes %26, and non-ASCII
            // characters become %XX bytes. For example "a b&c" gives "a+b%26c" when the filter
            // leaves these characters in place.
            iString = URLEncoder.encode(iString, "utf-8");
        } catch (Exception ex) {
            iString = "exception_" + iString;
        }
        return iString;
    }

    @Override
    protected void onResponseService(String action, String json){
        GSNTracker.LogD("onResponseService with action "+action+" : "+json);
    }

    /**
     * Static nested class: it needs no tracker instance and reports results only to the debug log.
     */
    private static class TrackerPostServices {
        public void execute(String url, String data) {
            // Uses a new single-thread executor for each request. shutdown lets the task already
            // submitted finish, after which the thread ends.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    String result = performHttpPostRequest(url, data);
                    onResponsePostService(result);
                } catch (IOException e) {
                    e.printStackTrace();
                    onResponsePostService("");
                }
            });
            executor.shutdown();
        }

        private String performHttpPostRequest(String urlFinal, String data) throws IOException {
            String result = "";
            HttpURLConnection urlConnection = null;
            try {
                GSNTracker.LogD("TrackerService POST " + urlFinal + " " + data);
                URL url = new URL(urlFinal);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The body is sent as UTF-8, matching the charset declared in the Content-Type
                // header.
                byte[] byteData = data.getBytes(Charset.forName("UTF-8"));
                try (OutputStream outputStream = urlConnection.getOutputStream()) {
                    outputStream.write(byteData);
                }
                // getInputStream throws for HTTP error statuses. The IOException reaches execute,
                // which logs an empty result.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined with no separator, so line breaks in the response body are
                    // lost.
                    stringBuilder.append(line);
                }
                result = stringBuilder.toString();
            } finally {
                // Disconnects in finally, so the connection is released whether the read succeeds
                // or throws.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        private void onResponsePostService(String result) {
            GSNTracker.LogD("TrackerPostService Result: " + result);
        }
    }

    //endregion

    //region TRACKER SERVICE
    private class TrackerServices {
        /**
         * Kept only to label the GET log line. Each execute call overwrites it.
         */
        private String actionType = "";
        private String uniqueAction = "";

        /**
         * Sends a GET to iData, which is the full URL, not a body. The reply is reported under the
         * action type.
         */
        public void execute(String iData, String iActionType) {
            this.actionType = iActionType;
            this.uniqueAction = "";

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    String result = performHttpGetRequest(iData);
                    onResponseService(iActionType, result);
                } catch (IOException e) {
                    e.printStackTrace();
                    onResponseService(iActionType, "");
                }
            });
            executor.shutdown();
        }

        /**
         * Variant whose reply is reported under the action type with iUnique appended, so replies
         * to repeated actions can be told apart.
         */
        public void execute(String iData, String iActionType, String iUnique) {
            this.actionType = iActionType;
            this.uniqueAction = iUnique;

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    String result = performHttpGetRequest(iData);
                    onResponseService(iActionType + iUnique, result);
                } catch (IOException e) {
                    e.printStackTrace();
                    onResponseService(iActionType + iUnique, "");
                }
            });
            executor.shutdown();
        }

        /**
         * A plain GET with every parameter already in the URL. An error status throws from
         * getInputStream, and the caller then reports an empty string.
         */
        private String performHttpGetRequest(String urlFinal) throws IOException {
            String result = "";
            HttpURLConnection urlConnection = null;
            try {
                GSNTracker.LogD("TrackerService GET " + actionType + ":" + urlFinal);
                URL url = new URL(urlFinal);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                result = stringBuilder.toString();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        private void onResponseService(String action, String json) {
            // Forwards to the singleton's handler, which at present only writes the action and
            // reply to the debug log.
            _inst.onResponseService(action, json);
        }
    }
    //endregion

}

package com.zaltatia.tracker;

import android.util.Log;

public abstract class GSNTracker {
    // The tracker that initTracker created last; the static sends go through it.
    private static GSNTracker _tracker = null;

    // Line breaks and tabs would break a log line (Base64.DEFAULT ends the mac with a newline).
    protected static final String[] FILTER_STRING = {"\n", "\r", "\t"};

    protected boolean _testSDK;

    /**
     * Every new subclass instance replaces the one the static methods send through.
     */
    protected GSNTracker() {
        _tracker = this;
    }

    public static void LogD(String msg) {
        Log.d("GSNTracker", msg);
    }

    /**
     * A tracker must have been made first; while _tracker is null this throws
     * NullPointerException.
     */
    public static void processBulkLog(String json) {
        // Bulk steps go out as a custom log of type BULK_STEP_LOG.
        _tracker.sendLogCustom("BULK_STEP_LOG", json);
    }

    public static void install(String referrer, String clickTime, String installTime, String instantLauncher) {
        _tracker.sendLogInstall(referrer, clickTime, installTime, instantLauncher);
    }

    protected abstract void clear();

    protected abstract void initSignature();

    protected abstract String generateSignature(String iPartnerId, String iAppName);

    protected abstract void initSignatureLog();

    protected abstract void initSignatureDirect();

    protected abstract void sendLogCustom(String iType, String iData);

    protected abstract void sendLogInstall(String referrer, String clickTime, String installTime, String instantLauncher);

    protected abstract void sendLogDebug(String type, String url);

    protected abstract String generateActionTime();

    protected abstract void onResponseService(String action, String json);
}

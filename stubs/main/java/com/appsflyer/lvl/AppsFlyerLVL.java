/*
 * Stand-in for the AppsFlyer licence-verification add-on, which no registry serves and which the
 * AppsFlyer SDK links when present. A licence check: it always refuses.
 */
package com.appsflyer.lvl;

import android.content.Context;

public class AppsFlyerLVL {
    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new Exception("licence check refused"));
    }
}

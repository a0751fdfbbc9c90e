/*
 * Stand-in for the GetApps store referrer add-on's listener type, which no registry serves and
 * which the AppsFlyer SDK links. The add-on's client is absent, so the SDK never calls it.
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}

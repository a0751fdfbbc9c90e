/*
 * Reads the Play Install Referrer data and reports the install to GSNTracker. The constructor
 * opens an asynchronous connection; on an OK response, onInstallReferrerSuccess fills the referrer
 * fields and sets isSuccess. It then calls GSNTracker.install only when no referrer is stored yet
 * in the gsn_tracker_sdk preferences, and closes the connection. The getters read those fields, so
 * they return null, false or "" until the callback has completed.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class GSNInstallReferrer {

	/**
	 * Preference file and keys; of the keys, only KEY_REFERRER is read or written here.
	 */
	public static final String GSN_TRACKER_PREF = "gsn_tracker_sdk";
	public static final String KEY_REFERRER = "gsn_tracker_sdk_referrer";
	public static final String KEY_REFERRER_CLICK_TIME = "gsn_tracker_sdk_referrer_click_time";
	public static final String KEY_APP_INSTALL_TIME = "gsn_tracker_sdk_app_install_time";
	public static final String KEY_INSTANT_LAUNCHER = "gsn_tracker_sdk_instant_launcher";

	InstallReferrerClient referrerClient;
	String referrerURL;
	String refClickTime;
	String appInstallTime;
	int instantLauncher;
	/**
	 * Set true only after every referrer field has been read without an exception.
	 */
	boolean isSuccess = false;
	Context ct;

	public GSNInstallReferrer(Context context) {
		try {
			ct = context;
			isSuccess = false;
			referrerClient = InstallReferrerClient.newBuilder(context).build();
			referrerClient.startConnection(new InstallReferrerStateListener() {

				@Override
				public void onInstallReferrerSetupFinished(int responseCode) {
					GSNTracker.LogD("GSNInstallReferrer::onInstallReferrerSetupFinished " + responseCode);
					// Only OK leads to reading the data; other codes are just logged, leaving the
					// fields unset and isSuccess false.
					switch (responseCode) {
					case InstallReferrerClient.InstallReferrerResponse.OK:
						onInstallReferrerSuccess();
						break;

					case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
						GSNTracker.LogD("GSNInstallReferrer::InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
						break;

					case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
						GSNTracker.LogD("GSNInstallReferrer::InstallReferrerResponse.SERVICE_UNAVAILABLE");

						break;
					default:
						break;
					}
				}

				@Override
				public void onInstallReferrerServiceDisconnected() {
					GSNTracker.LogD("GSNInstallReferrer::onInstallReferrerServiceDisconnected");

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			GSNTracker.LogD("GSNInstallReferrer::init error " + e.getMessage());
		}
	}

	public void onInstallReferrerSuccess() {

		GSNTracker.LogD("GSNInstallReferrer::onInstallReferrerSuccess");
		boolean needSave = false;

		try {
			ReferrerDetails response = referrerClient.getInstallReferrer();
			referrerURL = response.getInstallReferrer();
			// The timestamps come back as seconds and are kept as decimal strings; for example,
			// 1500 becomes "1500".
			refClickTime = String.valueOf(response.getReferrerClickTimestampSeconds());
			appInstallTime = String.valueOf(response.getInstallBeginTimestampSeconds());
			instantLauncher = response.getGooglePlayInstantParam() ? 1 : 0;
			isSuccess = true;

			GSNTracker.LogD("GSNInstallReferrer::referrerClickTime " + referrerURL);
			GSNTracker.LogD("GSNInstallReferrer::appInstallTime " + appInstallTime);
			GSNTracker.LogD("GSNInstallReferrer::referrerClickTime " + refClickTime);
			GSNTracker.LogD("GSNInstallReferrer::instantExperienceLaunched " + instantLauncher);

			SharedPreferences prefs = ct.getSharedPreferences(GSN_TRACKER_PREF, Context.MODE_PRIVATE);

			// A stored non-empty referrer marks the install as already reported, so later runs
			// skip GSNTracker.install. If no preferences object is returned, the install is
			// reported without being saved.
			if (prefs != null) {
				
				String savedReferrer = prefs.getString(KEY_REFERRER, "");
				if (savedReferrer.equalsIgnoreCase("")) {
					needSave = true;
					GSNTracker.LogD("GSNInstallReferrer::SaveInstallReferrer : "+ct.getPackageName()+" : "+referrerURL);
					prefs.edit().putString(KEY_REFERRER, referrerURL).apply();
				}

			} else {
				needSave = true;
			}

			if (needSave == true) {
				GSNTracker.install(referrerURL, refClickTime, appInstallTime, String.valueOf(instantLauncher));
			}

		} catch (Exception e) {
			e.printStackTrace();
			GSNTracker.LogD("GSNInstallReferrer::InstallReferrer error "+e.getMessage());
		}
		// Runs after the catch, so the connection is closed whether or not reading succeeded.
		referrerClient.endConnection();
	}

	public boolean isGetReffererSuccess() {
		return isSuccess;
	}

	public String getReferrer() {
		return referrerURL;
	}

	public String getKeyReferrerParam(String key) {

		try {
			// Treats the referrer as an &-separated list of key=value pairs and returns the value
			// of the first matching key. For example, "utm_source=a&utm_medium=b" with key
			// "utm_medium" gives "b"; a missing key or a null referrer yields "".
			String[] array = referrerURL.split("&");

			for (int i = 0; i < array.length; i++) {
				try {
					String[] pair = array[i].split("=");
					// A matching piece with no "=" has no pair[1]; the exception is caught and the
					// loop moves to the next piece.
					if (pair[0].equals(key))
						return pair[1];
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			GSNTracker.LogD("GSNInstallReferrer::getKeyReferrerParam " + key + " error " + e.getMessage());
		}
		return "";
	}

	public String getStringInSplit(String str, String spliter, int pos) {
		try {
			// The separator is a regular expression, as with String.split. For example, "a_b_c"
			// with "_" and pos 1 gives "b", while pos 3 or a null str gives "".
			String[] array = str.split(spliter);
			if (array.length > pos)
				return array[pos];
		} catch (Exception e) {

		}
		return "";
	}

}

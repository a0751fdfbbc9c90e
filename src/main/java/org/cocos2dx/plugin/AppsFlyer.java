/*
 * Bridges a Cocos2d-x game to the AppsFlyer SDK: onCreate reads a dev key from a string resource
 * and starts the SDK singleton, which logEvent later uses to send events built from JSON. The
 * static flags gate Android logging for every instance, and disableILog switches off info-level
 * logs globally.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AppsFlyer  {
	private static boolean bDebug = true;
	private static boolean iDebug = true;
	private static final String LOG_TAG = "CocosAppsFlyer";
	public final int PluginType = 5;

	public static void LogD(final String msg) {
		if (bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	public static void LogI(final String msg) {
		if (iDebug) {
			Log.i(LOG_TAG, msg);
		}
	}

	public Context mContext = null;

	public AppsFlyer(final Context context) {
		this.mContext = context;
	}

	public static void onCreate(final Activity activity) {
		String key = "appsflyer_dev_key";
		// The resource is resolved by name at runtime; if no "appsflyer_dev_key" string exists,
		// getIdentifier returns 0 and getString throws Resources.NotFoundException.
		String devKey = activity.getResources().getString(activity.getResources().getIdentifier(key, "string", activity.getPackageName()));
		AppsFlyerLib.getInstance().init(devKey, null, activity);
		AppsFlyerLib.getInstance().start(activity);

		AppsFlyer.LogD("AppsFlyer init");
	}

	public Context getContext() {
		return this.mContext;
	}

	private Activity getActivity() {
		return (Activity) this.mContext;
	}

	public void disableILog() {
		AppsFlyer.iDebug = false;
	}

	/**
	 * Expects JSON such as
	 * {"key":"buy","sParams":{"sku":"a"},"dParams":{"price":1.5},"iParams":{"qty":2}}, yielding
	 * the map {sku=a, price=1.5, qty=2}. A name repeated across groups keeps the last value, so
	 * iParams overrides dParams, which overrides sParams. Any parse or type error is caught and
	 * printed, and no event is sent.
	 */
	public void logEvent(final String jsonParams) {
		try {
			Map<String, Object> mValue = new HashMap<String, Object>();

			JSONObject jPara = new JSONObject(jsonParams);

			if (jPara.has("sParams")) {
				JSONObject sParams = jPara.getJSONObject("sParams");
				Iterator<String> itr = sParams.keys();
				while (itr.hasNext()) {
					final String key = itr.next();
					mValue.put(key, sParams.getString(key));
					AppsFlyer.LogI("SKey: " + key + "->" + sParams.getString(key));
				}
			}

			if (jPara.has("dParams")) {
				JSONObject dParams = jPara.getJSONObject("dParams");
				Iterator<String> itr = dParams.keys();
				while (itr.hasNext()) {
					final String key = itr.next();
					mValue.put(key, dParams.getDouble(key));
					AppsFlyer.LogI("DKey: " + key + "->" + dParams.getDouble(key));
				}
			}

			if (jPara.has("iParams")) {
				JSONObject iParams = jPara.getJSONObject("iParams");
				Iterator<String> itr = iParams.keys();
				while (itr.hasNext()) {
					final String key = itr.next();
					mValue.put(key, iParams.getInt(key));
					AppsFlyer.LogI("IKey: " + key + "->" + iParams.getInt(key));
				}
			}

			// A missing "key" throws here, after the maps are built, so the event is skipped.
			final String eventName = jPara.getString("key");
			AppsFlyer.LogI("logEvent " + eventName + " -> " + mValue.toString());
			// Success or failure is only logged and never reported back to the caller.
			AppsFlyerLib.getInstance().logEvent(getContext(), eventName, mValue, new AppsFlyerRequestListener() {

				@Override
				public void onSuccess() {
					AppsFlyer.LogI("logEvent success");
				}

				@Override
				public void onError(int i, String s) {
					AppsFlyer.LogI("logEvent failed " + i + " -> " + s);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getPluginVersion() {
		return "1.0.0";
	}
}

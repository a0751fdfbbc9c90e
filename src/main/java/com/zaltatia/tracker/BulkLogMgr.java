/*
 * Collects tracking log entries in two queues and sends them in batches. Each add call starts a
 * 200 ms timer on the UI thread if none is pending; when it fires, scanLog turns every queued
 * entry into JSON and hands one array string to GSNTracker.processBulkLog. Step entries are
 * chained per campaign and promotion pair through stepLasts, so each new StepObject receives the
 * previous one for its pair. init must run before anything is queued; until then adds and scans
 * return without effect.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BulkLogMgr {

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	static private BulkLogMgr _inst;
	private Activity _act;
	private List<StepObject> logQueues;
	private List<BulkLogObject> logCustomQueues;

	/**
	 * Latest step per campaign_promotion key, passed to the next StepObject for that key; entries
	 * are never removed.
	 */
	private HashMap<String, StepObject> stepLasts;
	/**
	 * True while a flush is scheduled; the runnable clears it just before scanLog, so later adds
	 * schedule a new flush.
	 */
	private boolean isDelay;
	private boolean isInit;

	private Runnable _runableLog;
	private Handler _handlerLog;

	public BulkLogMgr() {

		logQueues = Collections.synchronizedList(new ArrayList<StepObject>());
		logCustomQueues = Collections.synchronizedList(new ArrayList<BulkLogObject>());
		stepLasts = new HashMap<String, StepObject>();
		isDelay = false;
		isInit = false;
	}

	public static BulkLogMgr getInstance() {
		if (_inst == null) {
			_inst = new BulkLogMgr();
		}
		return _inst;
	}

	public void init(Activity act) {
		try {
			_act = act;
			isDelay = false;
			isInit = true;
			// The Handler is built on the UI thread, so it binds to the main Looper, which is
			// where the delayed flush later runs.
			act.runOnUiThread(new Runnable() {
				public void run() {

					_runableLog = new Runnable() {
						public void run() {
							isDelay = false;
							scanLog();
						}
					};
					_handlerLog = new Handler();
				}
			});

		} catch (Exception e) {
			GSNTracker.LogD("BulkLog init error " + e.getMessage());
		}
	}

	public void delayLog() {
		try {
			// Coalesces bursts: adds within the 200 ms window share one flush, since only the
			// first one sets isDelay and posts.
			if (isDelay == false) {
				isDelay = true;
				_act.runOnUiThread(new Runnable() {
					public void run() {
						if (_handlerLog != null && _runableLog != null) {
							_handlerLog.postDelayed(_runableLog, 200);
						}
					}
				});
			}
		} catch (Exception e) {
			GSNTracker.LogD("delayLog error " + e.getMessage());
		}
	}

	public void addLog(String campaign, String promotion, String step, String stepReason, String stepGroup, String state, String stepType, String stepName, String stepValue) {
		if (!isInit) {
			return;
		}
		delayLog();
		String key = generateStepGroupKey(campaign, promotion);
		StepObject last = null;
		// Example: campaign "c1" and promotion "p2" give key "c1_p2"; the first step for that key
		// gets last = null.
		if (stepLasts.containsKey(key)) {
			last = stepLasts.get(key);
		}
		StepObject log = new StepObject(campaign, promotion, step, stepReason, state, stepGroup, last, stepType, stepName, stepValue);
		logQueues.add(log);
		stepLasts.put(key, log);

		GSNTracker.LogD("BulkLog " + key + " : " + log.generateLog().toString());
	}

	public void addCustomLog(String group) {
		if (!isInit) {
			return;
		}
		delayLog();
		BulkLogObject log = new BulkLogObject(group);
		logCustomQueues.add(log);
		GSNTracker.LogD("BulkLog custom : " + log.generateLog().toString());
	}

	public void scanLog() {
		if (!isInit) {
			return;
		}
		try {
			JSONArray arrData = new JSONArray();
			int stepCount = logQueues.size();
			for (int i = 0; i < stepCount; i++) {
				JSONObject objLog = logQueues.get(i).generateLog();
				if (objLog != null) {
					arrData.put(objLog);
				}

			}
			// Only the entries read are removed, so one added during the scan waits for the next flush.
			logQueues.subList(0, stepCount).clear();

			int customCount = logCustomQueues.size();
			for (int i = 0; i < customCount; i++) {
				JSONObject objLog = logCustomQueues.get(i).generateLog();
				if (objLog != null) {
					arrData.put(objLog);
				}

			}
			// Same rule as the step queue: custom entries queued after customCount was read stay
			// for the next flush.
			logCustomQueues.subList(0, customCount).clear();

			// An empty batch is not sent.
			if (arrData.length() > 0) {
				GSNTracker.processBulkLog(arrData.toString());
			}
		} catch (Exception e) {
			// On any failure both queues are emptied, so unsent entries are dropped rather than
			// retried.
			logQueues.clear();
			logCustomQueues.clear();
			GSNTracker.LogD("scan bulk log error " + e.getMessage());

		}
	}

	private String generateStepGroupKey(String campaign, String promotion) {
		return campaign + "_" + promotion;
	}
}

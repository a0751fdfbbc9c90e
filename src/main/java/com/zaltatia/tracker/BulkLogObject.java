/*
 * Records a custom log group with its creation time and turns it into a JSON object of group and
 * time, or null after logging the error.
 */
package com.zaltatia.tracker;

import org.json.JSONObject;

public class BulkLogObject {
	private final String group;
	private final long time;

	public BulkLogObject(String group) {
		this.group = group;
		this.time = System.currentTimeMillis();
	}

	public JSONObject generateLog() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("group", group);
			obj.put("time", time);
			return obj;
		} catch (Exception e) {
			GSNTracker.LogD("BulkLogObject generateLog error " + e.getMessage());
			return null;
		}
	}
}

/*
 * Holds one bulk-log step, timestamped when it is constructed, and optionally linked to an earlier
 * step. generateLog copies its fields into JSON and carries only the earlier step's step value and
 * time, not the earlier step's own link, so the output never nests more than one step deep.
 */
package com.zaltatia.tracker;

import org.json.JSONObject;

public class StepObject {
	private final String campaign;
	private final String promotion;
	private final String step;
	private final String stepReason;
	private final String state;
	private final String stepGroup;
	private final StepObject last;
	private final String stepType;
	private final String stepName;
	private final String stepValue;
	private final long time;

	public StepObject(String campaign, String promotion, String step, String stepReason, String state, String stepGroup, StepObject last, String stepType, String stepName, String stepValue) {
		this.campaign = campaign;
		this.promotion = promotion;
		this.step = step;
		this.stepReason = stepReason;
		this.state = state;
		this.stepGroup = stepGroup;
		this.last = last;
		this.stepType = stepType;
		this.stepName = stepName;
		this.stepValue = stepValue;
		// The time is taken here, so the log shows when the step was created, not when it was
		// serialized.
		this.time = System.currentTimeMillis();
	}

	/**
	 * The step with the time it was logged and, when there is one, the previous step of the same
	 * campaign and promotion; null when it can't be built.
	 */
	public JSONObject generateLog() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("campaign", campaign);
			obj.put("promotion", promotion);
			obj.put("step", step);
			obj.put("stepReason", stepReason);
			obj.put("state", state);
			obj.put("stepGroup", stepGroup);
			obj.put("stepType", stepType);
			obj.put("stepName", stepName);
			obj.put("stepValue", stepValue);
			obj.put("time", time);
			// With no earlier step the lastStep and lastTime keys are left out.
			if (last != null) {
				obj.put("lastStep", last.step);
				obj.put("lastTime", last.time);
			}
			return obj;
		} catch (Exception e) {
			GSNTracker.LogD("StepObject generateLog error " + e.getMessage());
			return null;
		}
	}
}

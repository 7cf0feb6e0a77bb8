package com.mobileapptracker;

import org.json.JSONObject;

/**
 * Stand-in for the MobileAppTracker SDK's callback (the tracking service is not rebuilt here):
 * called with each event the tracker accepted.
 */
public interface MATResponse {
	void didSucceedWithData(JSONObject data);
}

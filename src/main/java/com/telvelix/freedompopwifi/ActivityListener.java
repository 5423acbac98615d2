package com.telvelix.freedompopwifi;

import com.google.android.gms.location.DetectedActivity;

/**
 * Turns the motion updates of activity recognition (BxActivityService) into the event bus's
 * activity events: in vehicle, out of vehicle (a vehicle left for foot, bicycle or standing),
 * moving (on foot or bicycle) and still. Only a change of activity is dispatched, and only when
 * the recognizer is at least MIN_CONFIDENCE percent sure; unknown updates are ignored.
 */
public class ActivityListener {
	static final int MIN_CONFIDENCE = 50;

	private Integer current = DetectedActivity.UNKNOWN;

	public synchronized void onActivityUpdate(Integer type, Integer confidence) {
		if (confidence < MIN_CONFIDENCE || type.equals(current) || (type != DetectedActivity.IN_VEHICLE && type != DetectedActivity.ON_BICYCLE && type != DetectedActivity.ON_FOOT && type != DetectedActivity.STILL))
			return;
		Log.debug("Activity " + type + " (" + confidence + "%), was " + current);
		if (current == DetectedActivity.IN_VEHICLE)
			WifiEventDispatcher.dispatchActivityOutOfVehicle();
		current = type;
		if (type == DetectedActivity.IN_VEHICLE)
			WifiEventDispatcher.dispatchActivityInVehicle();
		else if (type == DetectedActivity.STILL)
			WifiEventDispatcher.dispatchActivityStill();
		else
			WifiEventDispatcher.dispatchActivityMoving();
	}
}

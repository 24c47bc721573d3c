package de.evlator.gong.ads;

public interface TrackingService {
	/**
	 * Sends to tracking service to track the events.
	 *
	 * @param eventCategory The events category
	 * @param eventAction The event action
	 * @param eventLabel The event label
	 * @param eventValue The event value
	 */
    public void trackEvent(String eventCategory, String eventAction, String eventLabel, float eventValue);
} // interface TrackingService

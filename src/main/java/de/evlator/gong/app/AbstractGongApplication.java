package de.evlator.gong.app;

import android.app.Activity;

import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.ads.TrackingService;

/**
 * The EPG layer of the Application: hands the app and its activities to the ad layer and serves as the ad
 * layer's tracking service.
 */
public abstract class AbstractGongApplication extends AbstractApplication implements TrackingService {

	@Override
	public void onCreate() {
		super.onCreate();
		AdsFactory.onApplicationContext(this);
		// Subscribers see no ads.
		AdsFactory.setEnabled(!hasSubscription());
		AdsFactory.triggerInitialize(this);
	}

	@Override
	protected void onActivityStart(Activity activity) {
		super.onActivityStart(activity);
		AdsFactory.onActivityStarted(activity);
		// An in-app interstitial, as soon as it has loaded, whenever the ad layer's counters and interval allow one.
		AdsFactory.triggerInterstitial(activity, AdsFactory.INTERSTITIAL_TYPE_IN_APP | AdsFactory.INTERSTITIAL_SHOW_WHEN_READY, null);
	}

	@Override
	protected void onActivityResume(Activity activity) {
		super.onActivityResume(activity);
		AdsFactory.onActivityResumed(activity);
	}

	@Override
	protected void onActivityPause(Activity activity) {
		AdsFactory.onActivityPaused(activity);
		super.onActivityPause(activity);
	}

	@Override
	protected void onActivityStop(Activity activity) {
		AdsFactory.onActivityStopped(activity);
		super.onActivityStop(activity);
	}

	@Override
	public void trackEvent(String eventCategory, String eventAction, String eventLabel, float eventValue) {
		trackEvent(this, eventCategory, eventAction, eventLabel, eventValue);
	}
}

package de.evlator.gong.app;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen that reports its page views. The tracking itself goes through the Application and only
 * happens with the user's consent.
 */
public abstract class AnalyticsActivity extends AppCompatActivity {

	private String mLastTrackedCurrentView;

	protected void trackPageView(String page) {
		trackPageView(page, null);
	}

	/**
	 * @param hint what else describes the page view (for example the listing shown), null for nothing
	 */
	protected void trackPageView(String page, String hint) {
		AbstractApplication.trackPageView(this, page, hint, 0);
	}

	/**
	 * Tracks the page the screen shows now, with the screen's current hint; a refresh that shows the same page
	 * again is not counted twice.
	 */
	protected void trackCurrentPageView(String page) {
		if (!TextUtils.equals(page, mLastTrackedCurrentView)) {
			mLastTrackedCurrentView = page;
			trackPageView(page, getCurrentTrackHint());
		}
	}

	/**
	 * What describes the screen's current content for tracking, null for nothing.
	 */
	protected String getCurrentTrackHint() {
		return null;
	}

	/**
	 * The next trackCurrentPageView counts again, even for the same page.
	 */
	protected void clearLastTrackCurrentView() {
		mLastTrackedCurrentView = null;
	}

	/**
	 * Tracks a page reached from a campaign (for example a promotion layer), with the campaign's data.
	 */
	protected void trackCampaignData(String campaignData, String page) {
		if (!TextUtils.isEmpty(campaignData)) {
			AbstractApplication.trackEvent(this, "campaign", page, campaignData, 1f);
		}
		trackPageView(page, campaignData);
	}
}

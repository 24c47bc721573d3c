/*
 * Sets up process-wide request, notification, billing and advertising configuration in
 * onPreCreate, before the parent's own onPreCreate runs. Billing is set up only when three
 * conditions hold: the build enables Google Play payment, the billing permission is granted, and
 * payment data is present. Four subscription products are then handed to PaymentVault in a
 * PaymentSettings object.
 */
package de.evlator.klack.app;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import de.evlator.gong.ads.AdsFactory;
import de.evlator.ads.GoogleAdsProvider;
import de.evlator.ads.TaboolaAdsProvider;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.app.AbstractGongApplication;
import de.evlator.gong.model.PaymentVault;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.model.AppConfig;
import de.evlator.klack.model.CmpHelper;
import de.evlator.libPayment.googlePlay.model.PaymentSettings;
import de.evlator.util.Helper;

import java.util.ArrayList;
import java.util.List;

import evlator.klack.base.R;

public abstract class AbstractKlackApplication extends AbstractGongApplication {

	protected void onPreCreate() {
		// set global API-LEVEL for REQUESTS
		BroadcastFactoryNG.API_LEVEL = 1;

		// set global API-keys for REQUESTS
		Helper.API_KEY = "YOUR_API_KEY"; 

        WatchItemManager.prepareNotificationChannel(this, ContextCompat.getColor(this, R.color.darkblue));

        new AppConfig();

		new CmpHelper();

        initGoogleBilling();

		// Ads are gated by app-start counts. The Google and Taboola providers are registered with
		// their tracking turned off.
		AdsFactory.setEnabledInterstitialTypes(2);
		AdsFactory.setTrackingService(this);
		AdsFactory.setMinimumAppStarts(10);
		AdsFactory.setMinimumInterstitialAppStarts(15);
		AdsFactory.setMinimumTrailerAppStarts(10);
        AdsFactory.setUseAdsSharedContext(false);
		GoogleAdsProvider.registerProvider();
		GoogleAdsProvider.setTrackingEnabled(false);
		TaboolaAdsProvider.registerProvider();
		TaboolaAdsProvider.setTracking(false);

		// Called last so the parent's setup runs after all the values above are in place.
		super.onPreCreate();
	}

    private void initGoogleBilling() {
        // initialize google billing interface
        if (getResources().getBoolean(R.bool.hasGooglePlayPayment) && (checkCallingOrSelfPermission("com.android.vending.BILLING") == PackageManager.PERMISSION_GRANTED) && getPaymentData() != Helper.EMPTY_BYTE_ARRAY) {
            // These are the same four product ids that Application.hasPaymentSubscription checks.
            // The second argument pairs 30 with the monthly ids and 365 with the yearly ones.
            final List<PaymentSettings.Subscription> list = new ArrayList<>(4);
            list.add(new PaymentSettings.Subscription("premium_monthly", 30));
            list.add(new PaymentSettings.Subscription("premium_yearly2", 365));
            list.add(new PaymentSettings.Subscription("premium_yearly", 365));
            list.add(new PaymentSettings.Subscription("premium_monthly.002", 30));
            final PaymentSettings settings = new PaymentSettings.Builder().setDebugMode(false).setCrossDeviceCouponMD5Check("YOUR_COUPON_CHECK_SALT").setCrossDeviceCouponUrl(String.format(getString(R.string.user_agent_url_format), getString(R.string.user_agent_uri_cross_device_coupon) + "?" + getString(R.string.user_agent_qs_epgdata))).setFeatureSubscriptionEnabled(true).setSubscriptionsInformation(list).setPaymentData(getPaymentData()).build();
            PaymentVault.INSTANCE.onAppInit(this, settings);
        }
    }
}

/*
 * Application class of the phone app. It supplies the session, the payment data and the
 * subscription checks, and it chooses the first screen from a stored preference. That preference
 * lives under "startupActivity" in the private "activity" preferences. setStartupActivity writes
 * it as an enum name, and getStartupActivity reads it back, falling back to PROGRAM.
 * getStartupIntent turns the choice into an explicit intent for one of the AbstractActivity
 * classes. The consent-dialog callbacks open the FAQ, the privacy info or the purchase flow, but
 * only when the current activity is an AbstractActivity.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.facebook.appevents.AppEventsLogger;

import de.gong.base.R;
import de.evlator.ads.CustomAdsProvider;
import de.evlator.klack.model.CustomAdFactoryImpl;
import de.evlator.klack.model.session.Session;
import de.evlator.gong.model.CrossDeviceCoupon;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Locale;

public class Application extends AbstractKlackApplication {

    /**
     * Screens that can be chosen as the start screen; each carries a German display title.
     */
    public enum StartupActivity {
        PROGRAM("Programm"),
        OVERVIEW("Übersicht"),
        HIGHLIGHTS("Tipps"),
        CHANNELS("Sender"),
        TVPLANER("Meine Sendungen"),
        STREAMING("Streaming"),
        ;

        public final String title;

        StartupActivity(final String title) {
            this.title = title;
        }

        /**
         * Returns the display title rather than the constant name, so anything that persists the
         * value must use name(), as setStartupActivity does.
         */
        @NonNull
        @Override
        public String toString() {
            return title;
        }
    }

    static StartupActivity getStartupActivity(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("activity", Context.MODE_PRIVATE);
        // Defaults to the name of PROGRAM when no entry exists.
        final String name = Helper.selectNotEmpty(preferences.getString("startupActivity", StartupActivity.PROGRAM.name()));
        final StartupActivity activity = StartupActivity.PROGRAM;
        if (name != null) {
            try {
                // Upper-casing lets stored values match in any case, for example "tvplaner"
                // resolves to TVPLANER. An unknown name throws, and the entry is then removed so
                // later reads fall back without failing again.
                return StartupActivity.valueOf(name.toUpperCase(Locale.ENGLISH));
            } catch (Throwable throwable) {
                // always remove corrupted preference entry!
                preferences.edit().remove("startupActivity").apply();
            }
        }
        // Reached only when the name is null or invalid, and it is always PROGRAM.
        return activity;
    }

    @Override
    protected final Session createSessionImpl() {
        return new Session(this);
    }

    @Override
    protected void onActivityStart(final Activity activity) {
        super.onActivityStart(activity);
    }

    @Override
    protected byte[] getPaymentData() {
        // Google Play license public key (DER encoded)
        return !getResources().getBoolean(R.bool.hasGooglePlayPayment) ? Helper.EMPTY_BYTE_ARRAY : new byte[]{/* YOUR_PUBLIC_KEY_BYTES */};
    }

    @Override
    public boolean hasPaymentSubscription() {
        // True when any of the four subscription ids from the billing setup in
        // AbstractKlackApplication has been purchased.
        return isPurchased("premium_monthly")
                || isPurchased("premium_yearly2")
                || isPurchased("premium_yearly")
                || isPurchased("premium_monthly.002");
    }

    @Override
    protected boolean hasOldPaymentSubscription() {
        // Only the two yearly ids count as the older subscriptions.
        return (isPurchased("premium_yearly2")
                || isPurchased("premium_yearly")
        );
    }

    final boolean startPurchase(final Activity activity, final IPurchaseActionListener listener, final String sku) {
        // Passes null as the third argument of startPurchaseSubscription.
        return startPurchaseSubscription(activity, sku, null, listener);
    }

    StartupActivity getStartupActivity() {
        return getStartupActivity(this);
    }

    void setStartupActivity(final StartupActivity activity) {
        getSharedPreferences("activity", Context.MODE_PRIVATE).edit().putString("startupActivity", activity.name()).apply();
    }

    @Override
    protected Intent getStartupIntent() {
        final Intent intent;
        // The switch covers every StartupActivity constant, so the default branch applies only if
        // a constant is added. The numbers are indexes into AbstractActivity.sActivityClasses and
        // do not follow the enum order: STREAMING uses index 3 and TVPLANER uses index 6.
        switch (getStartupActivity()) {
            case OVERVIEW:
                intent = new Intent(this, AbstractActivity.sActivityClasses[1]);
                break;
            case HIGHLIGHTS:
                intent = new Intent(this, AbstractActivity.sActivityClasses[2]);
                break;
            case CHANNELS:
                intent = new Intent(this, AbstractActivity.sActivityClasses[4]);
                break;
            case TVPLANER:
                intent = new Intent(this, AbstractActivity.sActivityClasses[6]);
                break;
            case STREAMING:
                intent = new Intent(this, AbstractActivity.sActivityClasses[3]);
                // Only the streaming start adds the first_open extra.
                intent.putExtra("first_open", true);
                break;
            case PROGRAM:
                intent = new Intent(this, AbstractActivity.sActivityClasses[0]);
                break;
            default:
                intent = new Intent(getMainAction());
                break;
        }
        // Restricts the intent to this package, including the action-based default.
        intent.setPackage(getPackageName());
        return intent;
    }

    @Override
    public String getAppNameAndVersion() {
        return "KLACK Android Phone App (" + getAppVersion() + ")";
    }

    @Override
    protected void onPreCreate() {
        // Set before super so the level is already in force during the inherited setup.
        Log.LOGLEVEL_MINIMUM = 5;
        super.onPreCreate();
        // Registered after super, so it comes after the Google and Taboola providers. Unlike those
        // two, tracking is enabled for this one.
        CustomAdsProvider.registerProvider(new CustomAdFactoryImpl());
        CustomAdsProvider.setTrackingEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Any failure of the Facebook activation is swallowed so that startup continues.
        try {
            AppEventsLogger.activateApp(this);
        } catch (Throwable ignore) {
            // facebook logging is optional
        }
    }

    @Override
    public void onCmpShowSubscriptionFaqClicked() {
        // aActivity is the current activity kept by the parent class; nothing happens when it is
        // not an AbstractActivity.
        if (aActivity instanceof AbstractActivity) {
            aActivity.startActivity(SettingsActivity.createSubscriptionFAQIntent(this, true));
        }
    }

    @Override
    public void onCmpShowSubscriptionClicked() {
        if (aActivity instanceof AbstractActivity) {
            // Starts the purchase of "premium_monthly.002". Every listener callback, whether
            // success or failure, refreshes the activity.
            startPurchase(aActivity, new IPurchaseActionListener() {
                private void callRefresh() {
                        // aActivity is checked again when the callback runs, because the current
                        // activity may have changed during the purchase flow.
                        if (aActivity instanceof AbstractActivity) {
                                ((AbstractActivity) aActivity).onRefresh();
                            }
                    }

                @Override
                public void onTrackPurchaseDone(final String orderId) {
                    callRefresh();
                }

                @Override
                public void onQueryPurchasesDone() {
                    callRefresh();
                }

                @Override
                public void onPurchaseFailed(final String errorMessage) {
                    callRefresh();
                }

                @Override
                public void onPurchaseAlreadyOwned() {
                    callRefresh();
                }

                @Override
                public void onCrossDeviceCouponFailed(final String errorMessage) {
                    callRefresh();
                }

                @Override
                public void onSkuDetailsUpdated() {
                    callRefresh();
                }

                @Override
                public void onPurchasesUpdated() {
                    callRefresh();
                }

                @Override
                public void onPurchaseFinished(final String sku, final String token, final String orderId, final String originalJson, final Object data) {
                    callRefresh();
                }

                @Override
                public void onPurchaseAbort() {
                    callRefresh();
                }

                @Override
                public void onCrossDeviceCouponFinished(final CrossDeviceCoupon crossDeviceCoupon) {
                    callRefresh();
                }

                @Override
                public void onConsumeItemFinished() {
                    callRefresh();
                }

                @Override
                public void onConsumeItemFailed(final String errorMessage) {
                    callRefresh();
                }
            }, "premium_monthly.002");
        }
    }

    @Override
    public void onCmpShowPrivacyClicked() {
        if (aActivity instanceof AbstractActivity) {
            aActivity.startActivity(InfoActivity.createDisclaimerOnlyIntent(this));
        }
    }

    @Override
    public boolean isTabletApp() {
        // Always reports a phone app.
        return false;
    }
}

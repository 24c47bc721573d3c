/*
 * Plugs an external ad SDK into the app's ad framework as one AdsProvider that serves banner,
 * native and interstitial ads. The SDK is started through initialize. Until it reports success,
 * each new banner or native container and each interstitial context waits in HandlerCallback,
 * which later calls onFactoryInitializeDone, or onFactoryInitializeFail to hand it to the
 * framework fallback. Each ad then builds its own SolteBexFactory, and that factory's listener
 * callbacks drive loading, tracking, refresh and fallback. Factories are released either at once
 * or through a main-looper message, and the flags aInitializing, aPending and aFailed decide which
 * late callbacks still count.
 */
package de.evlator.gong.ads;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soltebex.SolteBexFactory;
import com.soltebex.MNGNativeObject;
import com.soltebex.listener.SolteBexSDKFactoryListener;
import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGInterstitialListener;
import com.soltebex.listener.MNGNativeListener;
import com.soltebex.listener.MNGRefreshListener;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;
import com.soltebex.views.MAdvertiseNativeContainer;

import de.evlator.ads.mng.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Single provider instance whose aFlags, aHandler and aHandlerCallback are shared by every
 * container and interstitial it creates. Factory releases run on the main looper through aHandler.
 */
public class SolteBexProvider extends AdsProvider {

    /**
     * Main-looper handler callback that releases factories on request and keeps the objects
     * waiting for SDK initialization.
     */
    private class HandlerCallback implements Handler.Callback {

        /**
         * Waiting containers and interstitial contexts. Copy-on-write, so each fire loop iterates
         * a snapshot even if the list changes meanwhile.
         */
        private CopyOnWriteArrayList<FactoryInitializeCallback> aCallbacks = new CopyOnWriteArrayList<>();

        @Override
        public boolean handleMessage(Message msg) {

            // MSG_RELEASE_FACTORY is the only message acted on, yet every message is reported as
            // consumed by returning true.
            if (msg.what == MSG_RELEASE_FACTORY) {
                // obj carries the factory given to scheduleReleaseFactory, whose listeners the
                // caller already cleared.
                final SolteBexFactory factory = (SolteBexFactory) msg.obj;

                factory.releaseMemory();
            }

            return true;
        }

        private void fireFailed() {
            // Clearing the triggered flag lets the next initialize call start the SDK again
            // instead of treating the start as still in progress.
            aFlags &= ~PFLAG_INITIALIZE_TRIGGERED;
            for (FactoryInitializeCallback cb : aCallbacks) {
                // Each waiter gives up: MNGContainer and MNGInterstitialContext both set aFailed
                // and pass themselves to the framework fallback.
                cb.onFactoryInitializeFail();
            }
            // Emptied after notifying, so no waiter is told twice.
            aCallbacks.clear();
        }

        private void fireDone() {
            for (FactoryInitializeCallback cb : aCallbacks) {
                // The argument is always false here, while the direct calls in createView and
                // triggerInterstitial pass true. The shown implementations ignore it.
                cb.onFactoryInitializeDone(false);
            }
            aCallbacks.clear();
        }

        private void addCallback(FactoryInitializeCallback cb) {
            aCallbacks.add(cb);
        }

    }


    /**
     * Receives the outcome of SDK initialization, either from HandlerCallback once the SDK reports
     * or directly when the SDK is already initialized.
     */
    private interface FactoryInitializeCallback {
        void onFactoryInitializeDone(boolean initialized);
        void onFactoryInitializeFail();
    }

    /**
     * Base view for banner and native ads. aInitializing stays true until a factory exists,
     * aPending is true while the result of a requested load should still be shown, and aFailed
     * marks that the container gave up. aNoFallbackAvailable switches from falling back on failure
     * to retrying.
     */
    private abstract class MNGContainer extends AdsContainer implements FactoryInitializeCallback {

        protected boolean aInitializing = true;
        protected boolean aFailed;

        protected boolean aNoFallbackAvailable;

        protected SolteBexFactory aFactory;
        protected String aPlacementId;
        protected boolean aPending;

        /**
         * Keyword list reference behind the cached preference, compared by identity to notice a
         * new list.
         */
        private List<String> aTmpKeywords;
        private MNGPreference aMNGPreference;

        public MNGContainer(Context context, boolean noFallbackAvailable) {
            super(context);

            aNoFallbackAvailable = noFallbackAvailable;
        }

        protected MNGPreference getMNGPreference() {
            // Rebuilds when nothing is cached, when extra data vanished after keywords had been
            // cached, or when the settings hold a different keyword list object. An equal but new
            // list also forces a rebuild.
            if (aMNGPreference == null || (extraData == null && aTmpKeywords != null) || (extraData != null && extraData.aSettings.keywords != aTmpKeywords)) {
                MNGPreference mngPreference = new MNGPreference();

                // The reference is stored before use so the next call can compare against it.
                final List<String> keywords = (aTmpKeywords = (extraData == null ? null : extraData.aSettings.keywords));
                // Keywords alternate key and value, and only a non-empty list of even length is
                // used. For example, ["a","1","b","2"] becomes "a=1;b=2", while a list of three
                // entries yields an empty keyword string.
                if (keywords != null && keywords.size() > 0 && keywords.size() % 2 == 0) {
                    final StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < keywords.size(); i += 2) {
                        // The separator goes before every pair except the first.
                        if (sb.length() > 0) {
                            sb.append(";");
                        }
                        sb.append(keywords.get(i));
                        sb.append("=");
                        sb.append(keywords.get(i + 1));
                    }

                    mngPreference.setKeyword(sb.toString());
                } else {
                    mngPreference.setKeyword("");
                }

                mngPreference.setAdChoicePosition(2);

                aMNGPreference = mngPreference;
            }

            return aMNGPreference;
        }

        @Override
        protected void onExtraDataChanged() {
            super.onExtraDataChanged();

            // Dropping the cache makes the next load rebuild the preference from the new extra
            // data.
            aMNGPreference = null;
        }

        @Override
        public void onFactoryInitializeDone(boolean initialized) {
            // Each container gets its own factory bound to its placement. Subclasses call this
            // first, then attach listeners and start the first load.
            SolteBexFactory factory = new SolteBexFactory(getContext());
            factory.setPlacementId(aPlacementId);

            aFactory = factory;

            // aPending is set before the first load so its result is shown, and aInitializing
            // false lets later callbacks release the factory or fall back.
            aPending = true;
            aInitializing = false;
        }

        @Override
        public void onFactoryInitializeFail() {
            // Marks the container failed and hands it to the framework fallback.
            aFailed = true;
            fallbackView(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Unless extra data sets suppressDetach, detaching drops the child views, frees the
            // factory at once and clears aPending so a load still in flight is not shown.
            if (extraData == null || !extraData.aSettings.suppressDetach) {
                detachAllViewsFromParent();

                forceReleaseFactory();
                aPending = false;
            }

            super.onDetachedFromWindow();
        }

        /**
         * Listeners are cleared first so the factory reports nothing more to this container. The
         * release is queued on the provider handler with force true, so it runs on a later
         * main-loop message rather than inside the current call.
         */
        protected void scheduleReleaseFactory() {
            final SolteBexFactory factory = aFactory;

            if (factory != null) {
                aFactory = null;
                factory.setBannerListener(null);
                factory.setRefreshListener(null);
                factory.setNativeListener(null);

                SolteBexProvider.this.scheduleReleaseFactory(factory, aPlacementId, true);
            }
        }

        /**
         * Same unhooking as scheduleReleaseFactory, but releaseMemory runs synchronously. aFactory
         * is nulled first, so a second call does nothing.
         */
        protected void forceReleaseFactory() {
            final SolteBexFactory factory = aFactory;

            if (factory != null) {
                aFactory = null;
                factory.setBannerListener(null);
                factory.setRefreshListener(null);
                factory.setNativeListener(null);

                factory.releaseMemory();
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Before the default layout, each child that is not GONE is measured again with
            // EXACTLY specs at its current measured size. For example, a child measured at 320 by
            // 50 is remeasured at exactly 320 by 50.
            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    child.measure(
                            MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
            }

            super.onLayout(changed, l, t, r, b);
        }

        /**
         * Starts a new load for onRefreshAd and returns false when the container is not in a state
         * to load.
         */
        protected abstract boolean reload();

    }

    /**
     * Banner container that claims all touches and replays a tap into the banner view. In
     * no-fallback mode it retries failed loads.
     */
    private class MNGBannerContainer extends MNGContainer implements MNGBannerListener, MNGRefreshListener {

        /**
         * Requested size, set by createView from the parsed settings; may be null.
         */
        private MNGFrame aFrame;

        public MNGBannerContainer(Context context, boolean noFallbackAvailable) {
            super(context, noFallbackAvailable);

            setClickable(true);
        }

        @Override
        public void bannerDidLoad(View view, int error) {
            // Type 1 marks banners in tracking calls.
            trackAdLoaded(1, aPlacementId, null);

            // Children past index placeholderCount are removed and the first placeholderCount
            // stay. With one placeholder and three children, the children at indices 1 and 2 go.
            if (getChildCount() > placeholderCount) {
                final int start = placeholderCount;
                final int count = getChildCount() - placeholderCount;

                removeViews(start, count);
            }

            // A banner is shown only if its load is still wanted. Otherwise, once setup is done
            // and a fallback exists, the unused factory is released.
            if (aPending) {
                addView(view);
            } else if (!aInitializing && !aNoFallbackAvailable) {
                scheduleReleaseFactory();
            }
            // Cleared in every case, which also lets reload start the next load.
            aPending = false;
        }

        @Override
        public void bannerDidFail(Exception e) {
            trackAdFailed(1, aPlacementId, null);

            // With a fallback, failure marks the container failed and, when a load was pending
            // after setup, releases the factory and swaps in the fallback.
            if (!aNoFallbackAvailable) {
                aFailed = true;
                if (!aInitializing && aPending) {
                    forceReleaseFactory();
                    fallbackView(this);
                }
            } else if (getChildCount() == 0) {
                // Without a fallback and with nothing shown, a new load is tried after 20 seconds
                // if the factory still exists and no load started meanwhile. aPending is false by
                // then because of the assignment below.
                postDelayed(() -> {
                    if (aFactory != null && !aPending) {
                        aPending = true;

                        trackAdLoad(1, aPlacementId, null);
                        aFactory.loadBanner(aFrame, getMNGPreference());
                    }
                }, 20 * DateUtils.SECOND_IN_MILLIS);
            }
            aPending = false;
        }

        @Override
        public void bannerResize(MNGFrame frame) {
        }

        @Override
        public void onFactoryInitializeDone(boolean initialized) {
            super.onFactoryInitializeDone(initialized);

            aFactory.setBannerListener(this);
            aFactory.setRefreshListener(this);
            aFactory.setTimeOut(15);

            trackAdLoad(1, aPlacementId, null);
            aFactory.loadBanner(aFrame, getMNGPreference());
        }

        @Override
        public void onRefreshSucceed() {
            // Refreshes run by the SDK itself are only tracked here; the shown view is not
            // touched.
            trackAdLoaded(1, aPlacementId, null);
        }

        @Override
        public void onRefreshFailed(Exception e) {
            trackAdFailed(1, aPlacementId, null);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Claiming every touch sends the gesture to this clickable container's onTouchEvent,
            // which records the down position.
            return true;
        }

        /**
         * Last ACTION_DOWN position in container coordinates, read by performClick.
         */
        private float aDownAtX;
        private float aDownAtY;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                aDownAtX = event.getX();
                aDownAtY = event.getY();
            }

            return super.onTouchEvent(event);
        }

        /**
         * Replays the recorded press as a tap on the first child when the press lay inside that
         * child's bounds. If the press was outside, or the child does not accept the DOWN, normal
         * click handling runs.
         */
        @Override
        public boolean performClick() {
            if (getChildCount() > 0) {
                final View child = getChildAt(0);
                // The bounds test is half-open: left and top are inclusive, right and bottom
                // exclusive.
                if (child.getLeft() <= aDownAtX &&
                        child.getRight() > aDownAtX &&
                        child.getTop() <= aDownAtY &&
                        child.getBottom() > aDownAtY) {
                    final long tapTimeout = ViewConfiguration.getTapTimeout();
                    // The replayed DOWN is stamped at the current uptime and the UP one tap
                    // timeout later, so the pair reads as a tap.
                    final long time = SystemClock.uptimeMillis() + tapTimeout;
                    // Coordinates are converted to the child's frame. With the child at left 10
                    // and top 5 and a press at (40, 25), the event is sent at (30, 20).
                    MotionEvent event = MotionEvent.obtain(time - tapTimeout, time - tapTimeout, MotionEvent.ACTION_DOWN, aDownAtX - child.getLeft(), aDownAtY - child.getTop(), 0);
                    try {
                        if (child.dispatchTouchEvent(event)) {
                            // The DOWN event is recycled before the UP replaces it, and the
                            // finally block recycles whichever event the variable then holds, so
                            // each event is recycled once.
                            event.recycle();
                            event = MotionEvent.obtain(time - tapTimeout, time, MotionEvent.ACTION_UP, aDownAtX - child.getLeft(), aDownAtY - child.getTop(), 0);
                            child.dispatchTouchEvent(event);
                            return true;
                        }
                    } finally {
                        event.recycle();
                    }
                }
            }

            return super.performClick();
        }

        @Override
        protected boolean reload() {
            // Loads only in no-fallback mode, after setup, with no load in flight and a live
            // factory. In every other case onRefreshAd reports false.
            if (!aInitializing &&
                    !aPending &&
                    aNoFallbackAvailable &&
                    aFactory != null) {
                aPending = true;
                trackAdLoad(1, aPlacementId, null);
                aFactory.loadBanner(aFrame, getMNGPreference());
                return true;
            }
            return false;
        }

    }

    /**
     * Native ad container that inflates a listing layout, binds each loaded object's data to its
     * views and reloads itself every NATIVE_AD_REFRESH_INTERVAL.
     */
    private class MNGNativeAdContainer extends MNGContainer implements MNGNativeListener {

        public MNGNativeAdContainer(Context context, boolean noFallbackAvailable) {
            super(context, noFallbackAvailable);
        }

        @Override
        public void onFactoryInitializeDone(boolean initialized) {
            super.onFactoryInitializeDone(initialized);

            aFactory.setNativeListener(this);

            trackAdLoad(2, aPlacementId, null);
            aFactory.loadNative(getMNGPreference());

            // aPending is still true unless loadNative already delivered a result. In no-fallback
            // mode the layout is then inflated before any ad arrives.
            if (aPending && aNoFallbackAvailable) {
                createRootView();
            }
        }

        /**
         * Main-looper handler for the refresh timer; null while refresh is off.
         */
        private Handler aRefreshHandler;

        @Override
        protected void scheduleReleaseFactory() {
            super.scheduleReleaseFactory();

            // A released container keeps no refresh queued, and its timer handler is dropped as
            // well.
            disableRefresh();
        }

        @Override
        protected void forceReleaseFactory() {
            super.forceReleaseFactory();

            disableRefresh();
        }

        private View aRootView;
        private IMNGNativeAdView aOurNativeAdView;
        private MAdvertiseNativeContainer aMadvertiseNativeContainer;

        private void createRootView() {
            if (aRootView == null) {
                // Inflated without attaching, so the layout's own params are used in addView
                // below.
                View rootView = LayoutInflater.from(getContext()).inflate(R.layout.mng_native_ad_view_listing, this, false);
                MAdvertiseNativeContainer container = findNativeContainer(rootView);
                IMNGNativeAdView nativeAdView = findNativeAdView(rootView);

                // The layout must contain both the SDK's MAdvertiseNativeContainer and a view
                // implementing IMNGNativeAdView. If either is missing, nothing is stored,
                // aRootView stays null and the next load tries again.
                if (container != null &&
                        nativeAdView != null) {
                    aRootView = rootView;
                    aOurNativeAdView = nativeAdView;
                    aMadvertiseNativeContainer = container;
                    addView(rootView, -1, rootView.getLayoutParams());
                } else {
                    Log.e("MNGNativeAdContainer", "nativeObjectDidLoad(), ERROR inflating mng_native_ad_view!");
                }
            }
        }

        /**
         * Data from the most recently bound native object.
         */
        private MNGNativeAdData aMNGNativeAdData;

        @Override
        public void nativeObjectDidLoad(MNGNativeObject nativeObject) {
            trackAdLoaded(2, aPlacementId, null);

            // Data is bound only when a load was wanted and the SDK delivered an object.
            if (aPending && nativeObject != null) {
                if (aRootView == null) {
                    createRootView();
                }

                if (aRootView != null) {
                    MNGNativeAdData data = MNGNativeAdData.createFromMNGNativeObject(getContext(), nativeObject);
                    aMNGNativeAdData = data;

                    aOurNativeAdView.setMNGNativeAdData(data);

                    nativeObject.registerViewForInteraction(
                            // MAdvertiseNativeContainer
                            aMadvertiseNativeContainer,

                            aOurNativeAdView.getMediaContainer(),

                            aOurNativeAdView.getAdIconView() instanceof ImageView
                                    ? (ImageView) aOurNativeAdView.getAdIconView()
                                    : null,

                            // all other Views to register for click interaction
                            aOurNativeAdView.getViewForInteraction()
                    );

                    // Each successful bind schedules the next refresh, giving one reload per
                    // interval while ads keep loading.
                    enableRefresh();
                } else if (!aInitializing) {
                    scheduleReleaseFactory();
                }
            } else if (!aInitializing && !aNoFallbackAvailable) {
                scheduleReleaseFactory();
            }
            aPending = false;
        }

        @Override
        public void nativeObjectDidFail(Exception e) {
            trackAdFailed(2, aPlacementId, null);

            // With a fallback, the container is marked failed and swaps in the fallback when the
            // failed load was pending after setup. Without one, the refresh timer retries after
            // the interval.
            if (!aNoFallbackAvailable) {
                aFailed = true;
                if (!aInitializing && aPending) {
                    forceReleaseFactory();
                    fallbackView(this);
                }
            } else {
                enableRefresh();
            }
            aPending = false;
        }

        /**
         * If creating the Handler throws, refresh stays off. Any queued refresh is removed first,
         * so only one is pending and each call restarts the 60-second wait.
         */
        private void enableRefresh() {
            if (aRefreshHandler == null) {
                try {
                    aRefreshHandler = new Handler(Looper.getMainLooper());
                } catch (Throwable exc) {
                    exc.printStackTrace();
                    aRefreshHandler = null;
                }
            }

            if (aRefreshHandler != null) {
                aRefreshHandler.removeCallbacksAndMessages(null);

                final MNGNativeAdContainer container = this;
                aRefreshHandler.postDelayed(() -> container.refreshMe(), NATIVE_AD_REFRESH_INTERVAL);
            }
        }

        private void disableRefresh() {
            if (aRefreshHandler != null) {
                aRefreshHandler.removeCallbacksAndMessages(null);
                aRefreshHandler = null;
            }
        }

        private void refreshMe() {
            // Skips when the factory was released, setup is unfinished or a load is already
            // running.
            if (aFactory != null &&
                    !aInitializing &&
                    !aPending) {
                aPending = true;

                // The shown data is cleared and the SDK container reset before a new object is
                // requested, so the old ad is unbound first.
                final IMNGNativeAdView nativeAdView = aOurNativeAdView;
                if (nativeAdView != null) {
                    nativeAdView.setMNGNativeAdData(null);
                }

                final MAdvertiseNativeContainer container = aMadvertiseNativeContainer;
                if (container != null) {
                    container.resetContainer();
                }

                trackAdLoad(2, aPlacementId, null);
                aFactory.loadNative(getMNGPreference());
            }
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            // Children added without params fill the width and wrap their height.
            return new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        @Override
        protected boolean reload() {
            if (!aInitializing &&
                    !aPending &&
                    aNoFallbackAvailable &&
                    aFactory != null) {
                aPending = true;
                // The timer stops so no refresh overlaps this load; the load's result starts it
                // again.
                disableRefresh();

                final IMNGNativeAdView nativeAdView = aOurNativeAdView;
                if (nativeAdView != null) {
                    nativeAdView.setMNGNativeAdData(null);
                }

                final MAdvertiseNativeContainer container = aMadvertiseNativeContainer;
                if (container != null) {
                    container.resetContainer();
                }

                trackAdLoad(2, aPlacementId, null);
                aFactory.loadNative(getMNGPreference());
                return true;
            }
            return false;
        }

    }

    /**
     * Passed to the SDK's debug mode in the constructor and again in initialize.
     */
    private static final boolean DEBUG = false;

    /**
     * What-code of the handler message that releases a factory.
     */
    private static final int MSG_RELEASE_FACTORY = 2;


    /**
     * Interval of 60 seconds between native refreshes.
     */
    private static final long NATIVE_AD_REFRESH_INTERVAL = 60 * DateUtils.SECOND_IN_MILLIS;

    /**
     * A placement id containing this text gets a native container even without the native setting.
     */
    private static final String NATIVE_AD_PLACEMENT = "/nativead";

    /**
     * Recursive search that checks each group's children from last to first and returns the first
     * match found, or null when none exists.
     */
    private static MAdvertiseNativeContainer findNativeContainer(View view) {
        if (view instanceof MAdvertiseNativeContainer) {
            return (MAdvertiseNativeContainer) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                MAdvertiseNativeContainer container = findNativeContainer(group.getChildAt(i));
                if (container != null) {
                    return container;
                }
            }
        }
        return null;
    }

    /**
     * Same reverse-order search as findNativeContainer, looking for a view that implements
     * IMNGNativeAdView.
     */
    private static IMNGNativeAdView findNativeAdView(View view) {
        if (view instanceof IMNGNativeAdView) {
            return (IMNGNativeAdView) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                IMNGNativeAdView container = findNativeAdView(group.getChildAt(i));
                if (container != null) {
                    return container;
                }
            }
        }
        return null;
    }

    /**
     * Parsed per-view settings. equals compares placement id, native flag and frame, with two
     * frames equal when they are the same object or both non-null with equal width and height.
     */
    private static class BannerSettings {
        String placementId;
        MNGFrame frame;
        boolean isNative;

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj instanceof BannerSettings) {
                BannerSettings other = (BannerSettings) obj;
                return TextUtils.equals(other.placementId, placementId) &&
                        other.isNative == isNative &&
                        (other.frame == frame ||
                                (frame != null &&
                                        other.frame != null &&
                                        frame.getWidth() == other.frame.getWidth() &&
                                        frame.getHeight() == other.frame.getHeight()));
            }
            return false;
        }
    }

    private SolteBexSDKFactoryListener aFactoryListener;
    private int aFactoryCount;

    private String aAppId;


    /**
     * Bits of aFlags: TRIGGERED while an SDK start is in progress, INITIALIZED once it succeeded.
     * initialize does its work only when neither bit is set.
     */
    private static final int PFLAG_INITIALIZE_TRIGGERED = 1;
    private static final int PFLAG_INITIALIZED = 2;

    private int aFlags;
    private Handler aHandler;
    private HandlerCallback aHandlerCallback;

    /**
     * Private; registerProvider creates the single instance.
     */
    private SolteBexProvider() {
        SolteBexFactory.setDebugModeEnabled(DEBUG);
    }

    public static void registerProvider() {
        // Below KitKat the provider is never created or registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (sInstance == null) {
                synchronized (SolteBexProvider.class) {
                    if (sInstance == null) {
                        sInstance = new SolteBexProvider();
                    }
                }
            }
            // Registered on every call, with the same instance each time.
            AdsFactory.registerProvider(sInstance);
        }
    }

    private static SolteBexProvider sInstance;

    @Override
    protected void initialize(Context context) {
        if ((aFlags & (PFLAG_INITIALIZE_TRIGGERED | PFLAG_INITIALIZED)) == 0) {
            aFlags |= PFLAG_INITIALIZE_TRIGGERED;

            if (aFactoryListener == null) {
                aFactoryListener = new SolteBexSDKFactoryListener() {
                    @Override
                    public void onSolteBexSDKFactoryDidFinishInitializing() {
                        // Repeated finish reports are ignored once initialized.
                        if ((aFlags & PFLAG_INITIALIZED) != 0) {
                            return;
                        }
                        // Swaps TRIGGERED for INITIALIZED in one step, so a value of 1 becomes 2.
                        aFlags = (aFlags & ~PFLAG_INITIALIZE_TRIGGERED) | PFLAG_INITIALIZED;

                        aHandlerCallback.fireDone();
                        // Every message still queued on aHandler, including pending factory
                        // releases, is removed here.
                        aHandler.removeCallbacksAndMessages(null);
                    }

                    @Override
                    public void onSolteBexSDKFactoryDidResetConfig() {
                    }

                    @Override
                    public void onSolteBexSDKFactoryDidFailInitialization(Exception e) {
                        // Waiters fall back, and a later createView or triggerInterstitial starts
                        // the SDK again.
                        aHandlerCallback.fireFailed();
                    }
                };
            }

            if (aHandlerCallback == null) {
                aHandlerCallback = new HandlerCallback();
            }

            if (aHandler == null) {
                aHandler = new Handler(Looper.getMainLooper(), aHandlerCallback);
            }

            SolteBexFactory.setDebugModeEnabled(DEBUG);
            SolteBexFactory.setSolteBexSDKFactoryListener(aFactoryListener);
            // Uses the application context and the app id stored by parseGeneralData.
            SolteBexFactory.initialize(context.getApplicationContext(), aAppId);

            // If the SDK already counts as initialized after this call, waiters are released now
            // instead of waiting for the listener.
            if (SolteBexFactory.isInitialized()) {
                aFlags = (aFlags & ~PFLAG_INITIALIZE_TRIGGERED) | PFLAG_INITIALIZED;

                aHandlerCallback.fireDone();
            }
        }
    }

    @Override
    protected void parseGeneralData(JSONObject value) {
        // Stored for the next SDK start; a start that has already happened is not redone.
        aAppId = optString(value, "j");
    }

    @Override
    protected Object parseViewData(JSONObject... value) {
        // Without a placement id the view is not configured and null is returned.
        final String placementId = getInheritString("k", value);
        if (placementId == null) {
            return null;
        }

        final int width = getInheritInt("s", Integer.MIN_VALUE, value);
        final int height = getInheritInt("u", Integer.MIN_VALUE, value);
        final boolean isNative = getInheritBoolean("N", false, value);

        BannerSettings settings = new BannerSettings();
        settings.placementId = placementId;
        settings.isNative = isNative;

        // Absent sizes are marked Integer.MIN_VALUE, and a frame is built only when at least one
        // size is present, with a missing side set to -1. For example, s = 320 with no u gives
        // MNGFrame(320, -1), and neither size gives a null frame.
        if (width != Integer.MIN_VALUE || height != Integer.MIN_VALUE) {
            if (width == Integer.MIN_VALUE) {
                settings.frame = new MNGFrame(-1, height);
            } else if (height == Integer.MIN_VALUE) {
                settings.frame = new MNGFrame(width, -1);
            } else {
                settings.frame = new MNGFrame(width, height);
            }
        }

        return settings;
    }

    @Override
    protected Object parseInterstitialData(JSONObject... value) {
        // Interstitial data is just the placement id string, or null when absent.
        final String placementId = getInheritString("k", value);
        if (placementId == null) {
            return null;
        }

        return placementId;
    }

    @Override
    protected View createView(Context context, int type, Object data, AdsExtraData extraData, boolean noFallbackAvailable) {
        // Starts the SDK if needed, which also creates the aHandlerCallback used below.
        initialize(context);

        final BannerSettings settings = (BannerSettings) data;

        final MNGContainer container;
        // A placement such as "x/nativead" selects the native container even when N is false.
        if (settings.isNative ||
                (!TextUtils.isEmpty(settings.placementId) &&
                        settings.placementId.contains(NATIVE_AD_PLACEMENT))) {
            container = new MNGNativeAdContainer(context, noFallbackAvailable);
            container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            container = new MNGBannerContainer(context, noFallbackAvailable);

            ((MNGBannerContainer) container).aFrame = settings.frame;
        }
        container.aPlacementId = settings.placementId;
        container.extraData = extraData;

        // Before initialization the container waits in the callback list. Afterwards it builds its
        // factory and starts loading at once.
        if ((aFlags & PFLAG_INITIALIZED) == 0) {
            aHandlerCallback.addCallback(container);
        } else {
            container.onFactoryInitializeDone(true);
        }

        // Null when the container already failed during the calls above, such as a load failure
        // reported synchronously.
        return container.aFailed ? null : container;
    }

    @Override
    protected boolean onRefreshAd(View view) {
        // Returns whatever the container's reload decides, and false for views that are not an
        // MNGContainer.
        if (view instanceof MNGContainer) {
            final MNGContainer container = (MNGContainer) view;
            container.aMNGPreference = null; // ensure post data is up to date!

            return container.reload();
        }

        return false;
    }


    @Override
    protected void onDestroyAd(View view) {
        // Frees the factory at once, clears aPending so a late load result is not shown, and
        // removes every child view.
        MNGContainer container = findViewByClass(view, MNGContainer.class);
        if (container != null) {
            container.forceReleaseFactory();
            container.aPending = false;
            container.removeAllViews();
        }
    }

    /**
     * State for one interstitial request, from triggerInterstitial through showing and closing.
     * aDidLoad records that the SDK reported a loaded ad.
     */
    private class MNGInterstitialContext implements MNGInterstitialListener, FactoryInitializeCallback {

        private boolean aDidLoad;
        private Context aContext;
        private String aPlacementId;

        private SolteBexFactory aFactory;
        private boolean aFailed;

        @Override
        public void onFactoryInitializeDone(boolean initialized) {
            // Built with the context given to triggerInterstitial; loading starts at once, before
            // showInterstitial.
            SolteBexFactory factory = new SolteBexFactory(aContext);
            factory.setPlacementId(aPlacementId);
            factory.setInterstitialListener(this);

            aFactory = factory;
            factory.loadInterstitial();
        }

        @Override
        public void onFactoryInitializeFail() {
            aFailed = true;
            fallbackInterstitial(aContext, this);
        }

        @Override
        public void interstitialDidLoad() {
            aDidLoad = true;
            // Tells the framework the interstitial can be shown.
            AdsFactory.interstitialLoaded(aContext);
        }

        @Override
        public void interstitialDidFail(Exception e) {
            // Failure releases the factory at once and hands the request to the framework
            // fallback. showInterstitial also calls this, with null, when nothing had loaded.
            aFailed = true;

            forceReleaseFactory();
            fallbackInterstitial(aContext, this);
        }

        @Override
        public void interstitialDisappear() {
            // Closing is reported only for an ad that had loaded, and the factory is released two
            // seconds later.
            if (aDidLoad) {
                AdsFactory.interstitialClosed(aContext);
            }
            scheduleReleaseFactory(false);
        }

        /**
         * With force false the release is queued two seconds out; with true it runs on the next
         * message.
         */
        private void scheduleReleaseFactory(boolean force) {
            final SolteBexFactory factory = aFactory;

            if (factory != null) {
                aFactory = null;
                factory.setInterstitialListener(null);

                SolteBexProvider.this.scheduleReleaseFactory(factory, aPlacementId, force);
            }
        }

        private void forceReleaseFactory() {
            final SolteBexFactory factory = aFactory;

            if (factory != null) {
                aFactory = null;
                factory.setInterstitialListener(null);

                factory.releaseMemory();
            }
        }

    }

    @Override
    protected Object triggerInterstitial(Context context, Object data) {
        initialize(context);

        // Returned to the framework as the data later passed to showInterstitial.
        MNGInterstitialContext inter = new MNGInterstitialContext();
        inter.aContext = context;
        inter.aPlacementId = (String) data;

        if ((aFlags & PFLAG_INITIALIZED) == 0) {
            aHandlerCallback.addCallback(inter);
        } else {
            inter.onFactoryInitializeDone(true);
        }

        // Null when the request failed during setup.
        return inter.aFailed ? null : inter;
    }

    @Override
    protected void showInterstitial(Context context, Object data) {
        MNGInterstitialContext inter = (MNGInterstitialContext) data;
        // Showing an interstitial that never loaded is treated as a load failure.
        if (inter.aDidLoad) {
            AdsFactory.interstitialShown(context);
        } else {
            inter.interstitialDidFail(null);
        }
    }


    /**
     * Releases through aHandler: with force the message runs on a later loop turn, otherwise it is
     * delayed two seconds. A release still queued when SDK initialization finishes is dropped by
     * removeCallbacksAndMessages.
     */
    private void scheduleReleaseFactory(SolteBexFactory factory, String placementId, boolean force) {
        if (factory != null) {
            if (force) {
                aHandler
                        .obtainMessage(MSG_RELEASE_FACTORY, factory)
                        .sendToTarget();
            } else {
                aHandler.sendMessageDelayed(
                        aHandler
                                .obtainMessage(MSG_RELEASE_FACTORY, factory),
                        2 * DateUtils.SECOND_IN_MILLIS);
            }
        }
    }

    @Override
    protected void trackAdLoad(int type, String placementId, Long timeStamp) {
        // All three tracking hooks forward with the same fixed network label, and callers pass
        // type 1 for banners and 2 for native ads.
        AdsFactory.trackAdLoad("madvertise", type, placementId, timeStamp);
    }

    @Override
    protected void trackAdFailed(int type, String placementId, Long timeStamp) {
        AdsFactory.trackAdFailed("madvertise", type, placementId, timeStamp);
    }

    @Override
    protected void trackAdLoaded(int type, String placementId, Long timeStamp) {
        AdsFactory.trackAdLoaded("madvertise", type, placementId, timeStamp);
    }

}

/*
 * Phone implementation of the web client's PIT callback, reached through a lazily created
 * singleton. It maps requests from web pages onto the app: detail requests go to the current
 * activity or a detail activity, status text goes to the EPG activity on the UI thread, named
 * views map to screen types, and shares send only the text. Page-load, scale and size events push
 * the view's size, orientation and scale back into the page through an injected script.
 * Repetition, close and error requests always return false.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.webkit.WebView;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.klack.util.ShareHelper;

public class PhonePITCallback extends GenericWebViewClient.AbstractPITCallback {

    private static PhonePITCallback mInstance;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized GenericWebViewClient.AbstractPITCallback getInstance() {

        if (mInstance == null) {
            mInstance = new PhonePITCallback();
        }

        return mInstance;
    }

    @Override
    public boolean onShowDetails(final Context pContext, final WebView pView, final long pId) {

        // -1 marks "no start time", so the four-argument version adds no startTime extra.
        return onShowDetails(pContext, pView, pId, -1);
    }

    @Override
    public boolean onShowDetails(final Context pContext, final WebView pView, final long pId, final int pTime) {

        boolean _consumed = false;
        // The current activity gets the first chance to handle the request. If it is not an
        // AbstractActivity or does not consume the request, a ProgramDetailActivity is started
        // with the page URL, the id and, for a positive time, the start time. The method returns
        // true either way.
        if (pContext instanceof AbstractActivity) {
            _consumed = ((AbstractActivity) pContext).onShowDetails(pId, pTime, (pView != null) ? pView.getOriginalUrl() : null);
        }

        if (!_consumed) {
            final Intent _intent = AbstractActivity.createIntent(pContext, ProgramDetailActivity.class);
            if (pView != null) {
                _intent.putExtra("url", pView.getOriginalUrl());
            }
            _intent.putExtra("id", pId);

            if (pTime > 0) {
                _intent.putExtra("startTime", pTime);
            }
            pContext.startActivity(_intent);
        }
        return true;
    }

    @Override
    public boolean onShowRepetition(final Context pContext, final WebView pView, final long pRepetitionId) {
        // Repetition requests are not handled here and always return false.
        return false;
    }

    @Override
    public void onStatusText(final Context pContext, final WebView pView, final String pStatus) {

        // Only an AbstractEPGActivity context shows the text, and Long.MAX_VALUE is passed as its
        // display time.
        if (pContext instanceof AbstractEPGActivity) {

            // Status text may arrive from a thread other than the UI thread. The call is reposted
            // to the UI thread with a null view, which this method does not use, and then returns
            // so the message is set only once.
            if (pContext.getMainLooper().getThread() != Thread.currentThread()) {
                // forward to UI thread!
                ((AbstractEPGActivity) pContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onStatusText(pContext, null, pStatus);
                    }
                });
                return;
            }

            ((AbstractEPGActivity) pContext).setShortMessage(pStatus, Long.MAX_VALUE);
        }
    }

    @Override
    public boolean onClose(final Context pContext, final WebView pView) {

        return false;
    }

    @Override
    public String getAppVersion(final Context pContext) {

        return AbstractApplication.getAppVersion(pContext);
    }

    @Override
    public boolean onShare(final Context pContext, final WebView pView, final String pId, final String pTitle, final String pText, final String pChannelName, final String pImageUrl, final String pLongUrl, final String pShortUrl) {

        // Only the text is shared; the id, title, channel name, image and URLs are not used.
        ShareHelper.doShareText(pContext, pText);
        return true;
    }

    @Override
    public void onPageLoaded(final Context pContext, final WebView pView) {

        // adjust scale!
        if ((pView != null) && ((!(pView instanceof de.evlator.gong.ui.WebView)) || (((de.evlator.gong.ui.WebView) pView).isPITOnResizeEventEnabled()))) {
            // Runs for any plain WebView, but for the app's own WebView only when its PIT resize
            // event is enabled. The injected script passes width, height, a landscape flag of 1 or
            // 0, and the scale to pitWeb.onSizeChanged. The typeof check makes it do nothing on
            // pages without pitWeb. For a 1080 by 1920 portrait view at scale 2.0 it calls
            // onSizeChanged(1080,1920,0,2.0).
            pView.loadUrl(new StringBuilder()
                    .append("javascript:(function(){if(typeof pitWeb!=='undefined'){pitWeb.onSizeChanged(")
                    .append(pView.getWidth())
                    .append(",")
                    .append(pView.getHeight())
                    .append(",")
                    .append((pContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "1" : "0")
                    .append(",")
                    .append(pView.getScale())
                    .append(");}})();")
                    .toString()
            );
        }
    }

    @Override
    public void onScaleChanged(final Context pContext, final WebView pView, final float pOldScale, final float pNewScale) {

        // adjust scale!
        if ((pView != null) && ((!(pView instanceof de.evlator.gong.ui.WebView)) || (((de.evlator.gong.ui.WebView) pView).isPITOnResizeEventEnabled()))) {
            // Same script as in onPageLoaded, but with pNewScale in place of the view's current
            // scale.
            pView.loadUrl(new StringBuilder()
                    .append("javascript:(function(){if(typeof pitWeb!=='undefined'){pitWeb.onSizeChanged(")
                    .append(pView.getWidth())
                    .append(",")
                    .append(pView.getHeight())
                    .append(",")
                    .append((pContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "1" : "0")
                    .append(",")
                    .append(pNewScale)
                    .append(");}})();")
                    .toString()
            );
        }
    }

    @Override
    public void onSizeChanged(final Context pContext, final WebView pView, final int pWidth, final int pHeight, final int pOldWidth, final int pOldHeight) {

        // adjust scale!
        if ((pView != null) && ((!(pView instanceof de.evlator.gong.ui.WebView)) || (((de.evlator.gong.ui.WebView) pView).isPITOnResizeEventEnabled()))) {
            // Same script again, but with the new width and height from the parameters instead of
            // the view's own.
            pView.loadUrl(new StringBuilder()
                    .append("javascript:(function(){if(typeof pitWeb!=='undefined'){pitWeb.onSizeChanged(")
                    .append(pWidth)
                    .append(",")
                    .append(pHeight)
                    .append(",")
                    .append((pContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "1" : "0")
                    .append(",")
                    .append(pView.getScale())
                    .append(");}})();")
                    .toString()
            );
        }
    }

    @Override
    public boolean onShowView(final Context pContext, final WebView pView, final String pViewName) {

        // An empty name or a context that is not an AbstractActivity does nothing, and unknown
        // names are ignored. True is returned in every case.
        if (!TextUtils.isEmpty(pViewName) && (pContext instanceof AbstractActivity)) {
            switch (pViewName) {
                case "contact":
                    ((AbstractActivity) pContext).onShowKlackView(AbstractActivity.SCREEN_TYPE_CONTACT);
                    break;
                case "search":
                    ((AbstractActivity) pContext).onShowKlackView(AbstractActivity.SCREEN_TYPE_SEARCH);
                    break;
                case "overview":
                    ((AbstractActivity) pContext).onShowKlackView(AbstractActivity.SCREEN_TYPE_OVERVIEW);
                    break;
                case "highlights":
                    ((AbstractActivity) pContext).onShowKlackView(AbstractActivity.SCREEN_TYPE_TIPS);
                    break;
                // Both names lead to the same TV planner screen.
                case "tvplaner":
                case "subscription":
                    ((AbstractActivity) pContext).onShowKlackView(AbstractActivity.SCREEN_TYPE_TVPLANER);
                    break;
                case "mychannels":
                    ((AbstractActivity) pContext).onShowKlackView(AbstractActivity.SCREEN_TYPE_EDIT_CHANNELS);
                    break;
                case "profile":
                    ((AbstractActivity) pContext).onShowKlackView(AbstractActivity.SCREEN_TYPE_EDIT_PROFILE);
                    break;
                case "sender":
                    ((AbstractActivity) pContext).onShowKlackView(AbstractActivity.SCREEN_TYPE_CHANNELS);
                    break;
                case "klack":
                    ((AbstractActivity) pContext).onShowKlackView(AbstractActivity.SCREEN_TYPE_PROGRAM);
                    break;
                case "privacy":
                    ((AbstractActivity) pContext).onShowKlackView(AbstractActivity.SCREEN_TYPE_PRIVACY);
                    break;
                case "startup":
                    ((AbstractActivity) pContext).onShowKlackView(AbstractActivity.SCREEN_TYPE_EDIT_STARTUP);
                    break;
                case "imprint":
                    ((AbstractActivity) pContext).onShowKlackView(AbstractActivity.SCREEN_TYPE_IMPRINT);
                    break;
                default:
                    // ignored!
            }
        }
        return true;
    }

    @Override
    public boolean onReceivedError(final Context pContext, final WebView pView, final int pErrorCode, final String pDescription, final String pFailingUrl) {

        // Load errors always return false here.
        return false;
    }

}

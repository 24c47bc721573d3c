/*
 * Lays out a list-item native ad from GamNativeAdData in a FrameLayout whose child views are
 * looked up after inflation. The info view and the ad badge are filled when ad data is set. The
 * image is loaded with Picasso only while the view is attached, and the load is cancelled on
 * detach. attach runs on window attach, and again from onDraw if the attach flag was cleared.
 * computeScroll copies the background level from the RecyclerView item that contains this view.
 * The register getters return the call-to-action button and the info view; the body and image
 * getters return null.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.gong.base.R;
import de.evlator.ads.GamNativeAdData;
import de.evlator.ads.IGamNativeAdView;

/**
 * Klassischer AdView vom Google Ad Manager für native (Listenelement).
 */
public class GamNativeAdViewListing extends FrameLayout implements IGamNativeAdView {

    private NativeAdViewListingInfo aViewInfo;
    private ImageView aViewImage;
    private View aViewAdBadge;
    private Button aViewForInteraction;

    private GamNativeAdData aNativeAdData;
    private String aImageUrl;

    /**
     * Set by attach and cleared on detach; onDraw uses it to reload the image when a draw happens
     * while it is false.
     */
    private boolean aWindowAttachSeen;


    public GamNativeAdViewListing(Context context) {
        this(context, null);
    }

    public GamNativeAdViewListing(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GamNativeAdViewListing(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public GamNativeAdViewListing(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        final View viewImage = findViewById(R.id.image);
        if (viewImage instanceof ImageView) {
            aViewImage = (ImageView) viewImage;
        }
        final View viewInfo = findViewById(R.id.text);
        if (viewInfo instanceof NativeAdViewListingInfo) {
            aViewInfo = (NativeAdViewListingInfo) viewInfo;
            // Reserves 55dp of extra right padding in the info view's body, which is 110px at
            // density 2.
            aViewInfo.setBodyRightPaddingExtra((int)(55 * getResources().getDisplayMetrics().density));
        }

        aViewAdBadge = findViewById(evlator.klack.phone.R.id.native_ad_badge);
        // This cast throws if a view with this id exists but is not a Button; if the id is
        // missing, the field stays null.
        aViewForInteraction = (Button) findViewById(evlator.klack.phone.R.id.view_interaction);

        // Marks this view as a native ad view by using the boolean tag stored under that id.
        setTag(R.id.native_ad_view, true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attach();
    }

    @Override
    protected void onDetachedFromWindow() {
        aWindowAttachSeen = false;
        if (aViewImage != null) {
            // Cancels and clears only when a URL was set; attach reloads it on the next attach.
            if (!TextUtils.isEmpty(aImageUrl)) {
                Picasso.get().cancelRequest(aViewImage);
                aViewImage.setImageDrawable(null);
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (!aWindowAttachSeen) {
            attach();
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // take the background level from the list item that holds this view
        final Drawable bg = getBackground();
        if (bg != null) {
            ViewParent parent;
            // Walks up the parents until a RecyclerView appears; the child directly under it is
            // the list item, and its background level is copied. The loop ends at the first
            // RecyclerView, or at the root if there is none.
            for (ViewParent child = this; child != null; child = parent) {
                parent = child.getParent();
                if (parent instanceof RecyclerView) {
                    if (child instanceof View) {
                        final Drawable itemBg = ((View) child).getBackground();
                        if (itemBg != null) {
                            bg.setLevel(itemBg.getLevel());
                        }
                    }
                    return;
                }
            }
        }
    }

    private void attach() {
        aWindowAttachSeen = true;
        if (!TextUtils.isEmpty(aImageUrl)) {
            final Picasso p = Picasso.get();
            // The URL is kept across detach, so reattaching starts the same load again.
            if (aViewImage != null) p.load(aImageUrl).noFade().into(aViewImage);
        }
    }

    @Override
    public void setNativeAdData(final GamNativeAdData adData) {
        // A different object, including null, first clears the image, hides the badge and forgets
        // the URL; the same object only refreshes the views.
        if (adData != aNativeAdData) {
            aNativeAdData = adData;
            reset();
        }

        if (adData != null) {
            if (aViewInfo != null) {
                aViewInfo.update(adData);
            }
            if (aViewAdBadge != null) {
                aViewAdBadge.setVisibility(View.VISIBLE);
            }

            if (aViewImage != null) {
                // prefer the image, fall back to the icon
                String url = TextUtils.isEmpty(adData.getImageUrl()) ? (adData.getIconUrl()) : (adData.getImageUrl());
                if (!TextUtils.equals(aImageUrl, url)) {
                    final Picasso p = Picasso.get();
                    if (!TextUtils.isEmpty(aImageUrl) && (aViewImage != null)) {
                        p.cancelRequest(aViewImage);
                        aViewImage.setImageDrawable(null);
                    }
                    aImageUrl = url;
                    // Starts a load only while attached to a window, because attach starts it
                    // later otherwise.
                    if ((getWindowToken() != null) && !TextUtils.isEmpty(aImageUrl) && (aViewImage != null)) {
                        p.load(aImageUrl).noFade().into(aViewImage);
                    }
                }
            }
        }
    }

    private void reset() {
        if (aViewImage != null) {
            Picasso.get().cancelRequest(aViewImage);
            aViewImage.setImageDrawable(null);
        }
        if (aViewAdBadge != null) {
            aViewAdBadge.setVisibility(View.GONE);
        }
        aImageUrl = null;
    }

    @Override
    public void destroyAd() {
        /* currently: do nothing */
    }

    @Override
    public void pauseAd() {
        /* currently: do nothing */
    }

    @Override
    public void resumeAd() {
        /* currently: do nothing */
    }

    @Override
    public Button getCallToActionViewForRegister() {
        return aViewForInteraction;
    }

    @Override
    public View getBodyViewForRegister() {
        return null;
    }

    @Override
    public View getHeadlineViewForRegister() {
        return aViewInfo;
    }

    @Override
    public View getImageViewForRegister() {
        return null;
    }

}

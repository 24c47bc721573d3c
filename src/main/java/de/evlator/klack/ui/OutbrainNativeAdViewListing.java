/*
 * Renders one ad entry in a list by binding an OutbrainAdData to child views that are looked up by
 * id once inflation finishes. setOutbrainAdData writes the texts, the badge, the image URLs and
 * the label state, and skips any view whose value did not change. Images are requested through
 * Picasso only while the view has a window token; otherwise only the URL is stored, and attach()
 * requests it later from onAttachedToWindow or from the first onDraw. onDetachedFromWindow cancels
 * pending requests and clears drawables but keeps the URLs, so a later attach reloads them. Label
 * state is shared by setOutbrainAdData and showLabel and applied by updateLabel on the main
 * thread.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.soltebex.R;
import com.squareup.picasso.Picasso;

import de.evlator.gong.ads.IOutbrainAdView;
import de.evlator.gong.ads.OutbrainAdData;
import de.evlator.util.Helper;

public class OutbrainNativeAdViewListing extends ConstraintLayout implements IOutbrainAdView {

    /**
     * Set by attach() and reset on detach; onDraw calls attach() again while it is false.
     */
    private boolean aWindowAttachSeen;
    private OutbrainAdData aAdData;
    private OutbrainNativeAdViewListingInfo aViewInfo;
    private View aViewForInteraction;
    private View aViewBadge;
    private View aViewLabel, aViewLabelText, aViewLabelIcon;
    private ImageView aViewRecommendationDisclosure;
    private TextView aViewTitle;
    private TextView aViewTextTop;
    private ImageView aViewImage;
    private View aViewImageShadow;
    private ImageView aViewContainerImage;
    /**
     * True shows the label icon and text and makes the label clickable; setOutbrainAdData sets it
     * to whether data is present, and showLabel can change it afterwards.
     */
    private boolean aLabelVisible;
    /**
     * URLs currently bound to the image views; null or empty means no request is outstanding, so
     * the cancel-and-clear steps are skipped.
     */
    private String aImageUrl, aRecommendationDisclosureImageUrl;

    /**
     * Last text pushed to the title and top views, compared with TextUtils.equals so setText runs
     * only on a real change.
     */
    private String aPinTitle, aPinTextTop;

    public OutbrainNativeAdViewListing(Context aContext) {
        this(aContext, null);
    }

    public OutbrainNativeAdViewListing(Context aContext, AttributeSet aAttrs) {
        this(aContext, aAttrs, 0);
    }

    public OutbrainNativeAdViewListing(Context aContext, AttributeSet aAttrs, int aDefStyle) {
        this(aContext, aAttrs, aDefStyle, 0);
    }

    /**
     * Only the first three arguments reach the superclass; aDefStyleRes is dropped.
     */
    public OutbrainNativeAdViewListing(Context aContext, AttributeSet aAttrs, int aDefStyle, int aDefStyleRes) {
        super(aContext, aAttrs, aDefStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View aView;

        aView = findViewById(R.id.text);
        if (aView instanceof OutbrainNativeAdViewListingInfo) aViewInfo = (OutbrainNativeAdViewListingInfo) aView;

        aView = findViewById(R.id.image);
        if (aView instanceof ImageView) aViewImage = (ImageView) aView;

        aViewImageShadow = null;
        aView = findViewById(R.id.title);
        if (aView instanceof TextView) aViewTitle = (TextView) aView;

        aView = findViewById(evlator.klack.phone.R.id.text_top);
        if (aView instanceof TextView) aViewTextTop = (TextView) aView;

        aView = findViewById(evlator.klack.phone.R.id.native_ad_badge);
        aViewBadge = aView;

        aView = findViewById(evlator.klack.phone.R.id.view_interaction);
        aViewForInteraction = aView;

        // The listener reads aAdData at click time, so rebinding needs no new listener; with no
        // data bound, a click does nothing.
        if (aViewForInteraction != null) {
            aViewForInteraction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final OutbrainAdData aData = aAdData;
                    if (aData != null) Helper.onLinkClicked(v.getContext(), aData.getOnClickUrl());
                }
            });
        }

        aViewLabel = findViewById(evlator.klack.phone.R.id.widget_label_helper);
        aViewLabelText = findViewById(evlator.klack.phone.R.id.widget_label_text);
        aViewLabelIcon = findViewById(evlator.klack.phone.R.id.widget_label_icon);

        // The disclosure icon stays hidden until a disclosure URL is set and its load has been
        // started.
        if ((aViewRecommendationDisclosure = (ImageView) findViewById(evlator.klack.phone.R.id.recommendation_disclosure)) != null) {
            aViewRecommendationDisclosure.setVisibility(View.GONE);
            aViewRecommendationDisclosure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final OutbrainAdData aData = aAdData;
                    if (aData != null) Helper.onLinkClicked(v.getContext(), aData.getDisclosureClickUrl());
                }
            });
        }

        // aLabelVisible is still false here, so the label icon and text become INVISIBLE and the
        // label gets no click listener until data arrives.
        updateLabel(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        aWindowAttachSeen = false;
        if (aViewContainerImage != null) {
            if (!TextUtils.isEmpty(aImageUrl)) {
                Picasso.get().cancelRequest(aViewContainerImage);
                aViewContainerImage.setImageDrawable(null);
            }

            aViewContainerImage = null;
        }
        if (aViewImage != null && !TextUtils.isEmpty(aImageUrl)) {
            Picasso.get().cancelRequest(aViewImage);
            aViewImage.setImageDrawable(null);
        }
        if (aViewRecommendationDisclosure != null && !TextUtils.isEmpty(aRecommendationDisclosureImageUrl)) {
            Picasso.get().cancelRequest(aViewRecommendationDisclosure);
            aViewRecommendationDisclosure.setImageDrawable(null);
            aViewRecommendationDisclosure.setVisibility(View.GONE);
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        final Drawable aBackground = getBackground();
        if (aBackground != null) {
            // copy the drawable level of the ancestor that sits directly in the RecyclerView
            for (ViewParent aParent = this; aParent != null; aParent = aParent.getParent()) {
                final ViewParent aParentPrev = aParent.getParent();
                if (aParentPrev instanceof RecyclerView) {
                    if (aParent instanceof View) {
                        final Drawable aParentBackground = ((View) aParent).getBackground();
                        if (aParentBackground != null) {
                            aBackground.setLevel(aParentBackground.getLevel());
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas aCanvas) {
        super.onDraw(aCanvas);

        if (!aWindowAttachSeen) attach();
    }


    /**
     * Starts loads for whatever URLs are stored; noFade shows each image without a cross-fade, and
     * the disclosure is made visible as soon as its load starts, not when it finishes.
     */
    private void attach() {
        aWindowAttachSeen = true;
        if (!TextUtils.isEmpty(aImageUrl)) {
            final Picasso aPicasso = Picasso.get();

            if (aViewImage != null) aPicasso.load(aImageUrl).
											noFade().
											into(aViewImage);
            if (aViewContainerImage != null) aPicasso.load(aImageUrl).
												 noFade().
												 into(aViewContainerImage);
        }

        if (!TextUtils.isEmpty(aRecommendationDisclosureImageUrl) && aViewRecommendationDisclosure != null) {
            Picasso.get().load(aRecommendationDisclosureImageUrl).noFade().into(aViewRecommendationDisclosure);
            aViewRecommendationDisclosure.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attach();
    }


    @Override
    public void setOutbrainAdData(OutbrainAdData aAdData) {
        this.aAdData = aAdData;

        if (aViewInfo != null) {
            aViewInfo.update(aAdData);
        }

        if (aViewTextTop != null) {
            final String aNewText = aAdData == null ? null : aAdData.getSourceName();
            if (!TextUtils.equals(aPinTextTop, aNewText)) {
                aViewTextTop.setText(aPinTextTop = aNewText);
            }
        }
        if (aViewTitle != null) {
            final String aNewText = aAdData == null ? null : aAdData.getContent();
            if (!TextUtils.equals(aPinTitle, aNewText)) {
                aViewTitle.setText(aPinTitle = aNewText);
            }
        }
        if (aViewBadge != null) {
            // The badge needs only one of paid or RTB, while the disclosure icon below needs both.
            final boolean aVisible = aAdData != null && (aAdData.isPaid() || aAdData.isRTB());
            aViewBadge.setVisibility(aVisible ? View.VISIBLE : View.GONE);
        }
        // On a URL change, the old request is cancelled and its drawable cleared before the new
        // URL is stored. Example: if the URL changes from A to B while detached, only aImageUrl
        // becomes B, and attach() loads B later.
        if (aViewImage != null || aViewContainerImage != null) {
            final String aNewImage = aAdData == null ? null : aAdData.getImageUrl();
            if (!TextUtils.equals(aImageUrl, aNewImage)) {
                final Picasso aPicasso = Picasso.get();
                if (!TextUtils.isEmpty(aImageUrl)) {
                    if (aViewImage != null) {
                        aPicasso.cancelRequest(aViewImage);
                        aViewImage.setImageDrawable(null);
                    }
                    if (aViewContainerImage != null) {
                        aPicasso.cancelRequest(aViewContainerImage);
                        aViewContainerImage.setImageDrawable(null);
                    }
                }
                aImageUrl = aNewImage;
                // A null window token means the view is detached, so nothing is loaded now and
                // attach() takes over.
                if (getWindowToken() != null && !TextUtils.isEmpty(aNewImage)) {
                    if (aViewImage != null) aPicasso.load(aNewImage).
													    noFade().
													    into(aViewImage);
                    if (aViewContainerImage != null) aPicasso.load(aNewImage).
														   noFade().
														   into(aViewContainerImage);
                }
            }
        }
        if (aViewRecommendationDisclosure != null) {
            final String aNewImage = aAdData != null && aAdData.isPaid() && aAdData.isRTB() ? aAdData.getDisclosureIconUrl() : null;
            if (!TextUtils.equals(aRecommendationDisclosureImageUrl, aNewImage)) {
                final Picasso aPicasso = Picasso.get();
                if (!TextUtils.isEmpty(aRecommendationDisclosureImageUrl)) {
                    aPicasso.cancelRequest(aViewRecommendationDisclosure);
                    aViewRecommendationDisclosure.setImageDrawable(null);
                    aViewRecommendationDisclosure.setVisibility(View.GONE);
                }
                aRecommendationDisclosureImageUrl = aNewImage;
                if (getWindowToken() != null && !TextUtils.isEmpty(aNewImage)) {
                    aPicasso.load(aNewImage).noFade().into(aViewRecommendationDisclosure);
                    aViewRecommendationDisclosure.setVisibility(View.VISIBLE);
                }
            }
        }

        // Every bind resets the label to visible exactly when data is present; an earlier
        // showLabel(false) does not survive a rebind.
        aLabelVisible = aAdData != null;
        updateLabel(aAdData);
    }


    @Override
    public void showLabel(boolean aShow) {
        if (aLabelVisible != aShow) {
            aLabelVisible = aShow;
            updateLabel(aAdData);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Touches views, so a call from another thread reposts itself to the view's queue with the
     * same data. The about URL is captured in the click listener when it is set up.
     */
    private void updateLabel(final OutbrainAdData aData) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            post(new Runnable() {
                @Override
                public void run() {
                    updateLabel(aData);
                }
            });
            return;
        }

        if (aViewLabel != null) {
            final String aUrl = aData == null ? null : aData.getOutbrainAboutUrl(getContext());
            // The label is clickable only when it is visible and the about URL is non-empty;
            // otherwise the listener is removed.
            if (aLabelVisible && !TextUtils.isEmpty(aUrl)) {
                aViewLabel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getContext() != null) Helper.onLinkClicked(getContext(), aUrl);
                    }
                });
            } else {
                aViewLabel.setOnClickListener(null);
            }
        }
        if (aViewLabelIcon != null) {
            // INVISIBLE rather than GONE keeps the label's space, so toggling it does not shift
            // the layout.
            aViewLabelIcon.setVisibility(aLabelVisible ? View.VISIBLE : View.INVISIBLE);
        }
        if (aViewLabelText != null) {
            aViewLabelText.setVisibility(aLabelVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }


    @Override
    protected void onMeasure(final int aMeasureW, final int aMeasureH) {
        // The plain image and its shadow are shown unless a container image exists and is not
        // GONE, in which case they are hidden so only one image shows.
        if (aViewContainerImage != null) {
            if (aViewContainerImage.getVisibility() == View.GONE) {
                final ImageView aView = aViewImage;
                if (aView != null) aView.setVisibility(View.VISIBLE);
                final View aView2 = aViewImageShadow;
                if (aView2 != null) aView2.setVisibility(View.VISIBLE);
            } else {
                final ImageView aView = aViewImage;
                if (aView != null) aView.setVisibility(View.GONE);
                final View aView2 = aViewImageShadow;
                if (aView2 != null) aView2.setVisibility(View.GONE);
            }
        } else {
            final ImageView aView = aViewImage;
            if (aView != null) aView.setVisibility(View.VISIBLE);
            final View aView2 = aViewImageShadow;
            if (aView2 != null) aView2.setVisibility(View.VISIBLE);
        }

        // an AT_MOST width is measured as EXACTLY
        final int aW = MeasureSpec.getMode(aMeasureW) == MeasureSpec.AT_MOST ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(aMeasureW), MeasureSpec.EXACTLY) : aMeasureW;

        // Example: a parent spec of AT_MOST 1080 becomes EXACTLY 1080, so the row fills the
        // offered width instead of wrapping its content; the height spec passes through unchanged.
        super.onMeasure(aW, aMeasureH);
    }
}

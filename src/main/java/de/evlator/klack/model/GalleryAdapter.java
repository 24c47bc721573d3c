package de.evlator.klack.model;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.evlator.gong.ads.AdsExtraData;
import de.evlator.gong.ads.AdsFactory;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.AbstractImageTarget;
import de.evlator.ui.util.ViewUtil;

import java.util.ArrayList;

import evlator.klack.phone.R;

public class GalleryAdapter
extends BaseAdapter
{

    // Zusatzdaten für die Werbung
    private AdsExtraData adsExtraData;

    // Eigenschaften
    private String[] mUrls = new String[0];
    /**
     * Backgrounds of pages that currently hold an ad: getView adds them and clearAd removes them.
     */
    private final ArrayList<ViewGroup> adContainers = new ArrayList<ViewGroup>();

    public void setAdsExtraData (AdsExtraData adsExtraData)
    {
        this.adsExtraData = adsExtraData;
    }

    public void setUrls (String... mUrls)
    {
        // Nimm die neuen URL entgegen
        this.mUrls = mUrls;

        // Every page is refreshed, so views that are shown re-check their URL against their
        // ImageTarget.
        notifyDataSetChanged();
    }

    @Override
    public int getCount ()
    {
        // Anzahl der URLs
        return mUrls.length;
    }

    @Override
    public String getItem (int position)
    {
        // URL an Position holen
        return mUrls[position];
    }

    @Override
    public long getItemId (int position)
    {
        // Ids are positions, so they do not follow a URL when the array is replaced.
        return position;
    }

    /*
     * Nimm die Position ohne die potenziellen Werbepositionen
     */
    private int getRealPosition (int position)
    {
        // Counts the non-ad entries before the position; for example, with [img, ad, img, ad],
        // position 3 maps to 2 and position 1 maps to 1.
        if ((mUrls != null) && (mUrls.length > position))
        {
            int i = 0;
            int realPosition = 0;
            for (; i < mUrls.length; i++, realPosition++)
            {
                if (position == i)
                    return realPosition;
                if (TextUtils.equals("pit://ad", mUrls[i]))
                    realPosition--;
            }
            position = -1;
        }
        return position;
    }

    /*
     * Gib alle Werbeeinblendungen frei
     */
    public void clearAds ()
    {
        // Walks backwards because clearAd removes entries from this same list while it runs.
        for (int i = adContainers.size() - 1; i >= 0; i--)
        {
            clearAd(adContainers.get(i));
        }
        // Clearing afterwards drops any entry that clearAd did not remove.
        adContainers.clear();
    }

    /*
     * Gib die Werbeeinblendung frei
     */
    private void clearAd (ViewGroup adContainer)
    {
        if (adContainer != null)
        {
            // Die betroffenen Views holen
            View aBgAdView = ViewUtil.findViewById(new ViewGroup[]{adContainer}, R.id.background_ad);
            View aAdView = ViewUtil.findViewById(new ViewGroup[]{adContainer}, R.id.ad);

            // Werbeview vorhanden?
            if (aAdView instanceof ViewGroup)
            {
                // dieses Freigeben
                AdsFactory.onDestroyAd(aAdView);
                // A null tag on the ad view marks the slot as free; getView checks this before
                // creating a new ad.
                aAdView.setTag(null);
                ((ViewGroup)aAdView).removeAllViews();
            }

            // Hintergrund vorhanden?
            if (aBgAdView != null)
            {
                // Verstecke die Werbeeinblendung
                aBgAdView.setVisibility(View.GONE);
                // Entferne den gesetzten Listener
                if (aBgAdView.getTag() instanceof View.OnLayoutChangeListener)
                {
                    // The listener was stored as the tag in getView; removing it stops a recycled
                    // page from resizing an ad it no longer shows.
                    aBgAdView.removeOnLayoutChangeListener((View.OnLayoutChangeListener)aBgAdView.getTag());
                }
                aBgAdView.setTag(null);
            }

            // Sag, dass da was frei geworden ist!!!
            adContainers.remove(aBgAdView);
        }
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        // Wenn noch keine View erzeugt wurde, jetzt erzeugen!!!
        if (convertView == null)
        {
            // View erzeugen
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pageview_image, parent, false);
            // Added once, when the view is inflated, so the cleanup runs every time this page
            // leaves the window.
            convertView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
            {

                /** {@inheritDoc} */
                @Override
                public void onViewAttachedToWindow (View v)
                {
                }

                /** {@inheritDoc} */
                @Override
                public void onViewDetachedFromWindow (View v)
                {
                    // Erhalte den ImageTarget
                    ImageTarget aImageTarget = (ImageTarget)v.getTag();
                    // Clearing the tag as well makes a bitmap that arrives late fail ImageTarget's
                    // tag check and get released.
                    if (aImageTarget != null)
                    {
                        // ImageTarget freigeben ...
                        aImageTarget.revoke();
                        v.setTag(null);
                    }

                    // Werbeeinblendung freigeben
                    if (v instanceof ViewGroup)
                        clearAd((ViewGroup)v);
                }
            });
        }

        // Referenz holen
        String sUrl = getItem(position);

        // Hole den ImageTarget
        ImageTarget aImageTarget = (ImageTarget)convertView.getTag();
        // Hole die Werbeview
        ViewGroup adBackground = (ViewGroup)convertView.findViewById(R.id.background_ad);
        // The lookup chain is background_ad, then ad_container, then ad; if any step is missing
        // the later ones are null and ad setup is skipped. If the existing target already holds
        // the same URL, nothing below runs.
        ViewGroup adContainer = adBackground == null ? null : (ViewGroup)adBackground.findViewById(R.id.ad_container);
        ViewGroup adView = adContainer == null ? null : (ViewGroup)adContainer.findViewById(R.id.ad);

        // Ist ein Laden für das Image noch notwendig?
        if ((aImageTarget == null) || !aImageTarget.equals(sUrl, 0))
        {
            // Alten ImageTarget freigeben
            if (aImageTarget != null)
                aImageTarget.revoke();
            // Tag entfernen
            convertView.setTag(null);

            // Kein Werbeplatz: Bild laden
            if (!TextUtils.equals("pit://ad", sUrl))
            {
                // Entferne die Werbefläche ...
                clearAd(adBackground);

                // Neuen ImageTarget erzeugen und starten
                aImageTarget = new ImageTarget(convertView, sUrl);
                // The tag is set before trigger() so that this target passes its own tag check in
                // onImageBitmap.
                convertView.setTag(aImageTarget);
                aImageTarget.trigger();
            }
            else
            {
                // Sicherstellen, dass die Werbung noch NICHT eingeblendet ist
                if ((adView != null) && (adView.getTag() == null))
                {
                    // Listener zum Setzen der Werbung
                    View.OnLayoutChangeListener adListener = new View.OnLayoutChangeListener()
                    {
                        /** {@inheritDoc} */
                        @Override
                        public void onLayoutChange (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                                    int oldRight, int oldBottom)
                        {
                            // Auch ggf. Layout der Werbung anpassen
                            updateLayoutParams(v);
                        }
                    };
                    // Listener anmelden und als Tag merken
                    adBackground.addOnLayoutChangeListener(adListener);
                    // Stored as the tag so that clearAd can later find and remove this exact
                    // listener.
                    adBackground.setTag(adListener);

                    // Sag, dass da was belegt ist!!!
                    adContainers.add(adBackground);
                    // Vermerke die Elternview
                    adView.setTag(convertView);

                    // Neue Anzeige ...
                    View aAdView = AdsFactory.createView(adView.getContext(), getRealPosition(position), 131584, null, adsExtraData);
                    // If AdsFactory returns no view, the background is hidden, but the slot stays
                    // marked as occupied through the ad view's tag.
                    if (aAdView != null)
                    {
                        adView.addView(aAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        // The background becomes visible only after the ad view has been added.
                        adBackground.setVisibility(View.VISIBLE);
                    }
                    else
                        adBackground.setVisibility(View.GONE);
                }
            }
        }

        // Bereits bestehende View recyceln
        return convertView;
    }

    /**
     * Called from the background's layout-change listener with that background as the argument.
     */
    private void updateLayoutParams (View adContainer)
    {
        ViewGroup adBackground = (ViewGroup)adContainer.findViewById(R.id.background_ad);
        ViewGroup adView = adBackground == null ? null : (ViewGroup)adBackground.findViewById(R.id.ad_container);
        ViewGroup adInnerView = adView == null ? null : (ViewGroup)adBackground.findViewById(R.id.ad);

        // Standard-Höhe
        int stdHeight = (int)(30 * adContainer.getResources().getDisplayMetrics().density);
        // Ist die Werbung eigeblendet?
        if (adInnerView != null)
        {
            // Passe da Höhe an
            ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
            // In landscape the ad fills the height with no padding and is scaled to 0.9. Each
            // branch changes values only when they differ from the target, so repeated layout
            // callbacks settle instead of looping.
            if ((Configuration.ORIENTATION_LANDSCAPE == adContainer.getResources().getConfiguration().orientation) &&
                ((ViewGroup.LayoutParams.MATCH_PARENT != layoutParams.height) || (adView.getPaddingBottom() != 0)))
            {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                adView.setPadding(0, 0, 0, 0);
                adView.setLayoutParams(layoutParams);
                adInnerView.setScaleX(0.9f);
                adInnerView.setScaleY(0.9f);
                // nach dem Setzen des neuen LayoutParams ein Refresh einbauen ...
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    // Posted to the main looper rather than called directly, so the relayout runs
                    // after the current layout pass.
                    @Override
                    public void run ()
                    {
                        adView.requestLayout();
                        adView.invalidate();
                    }
                });

            }
            else if ((Configuration.ORIENTATION_PORTRAIT == adContainer.getResources().getConfiguration().orientation) &&
                     ((ViewGroup.LayoutParams.WRAP_CONTENT != layoutParams.height) || (stdHeight != adView.getPaddingBottom())))
            {
                // In portrait the ad wraps its content with stdHeight padding above and below; for
                // example, at density 2 that is 60 pixels each.
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                adView.setPadding(0, stdHeight, 0, stdHeight);
                adView.setLayoutParams(layoutParams);
                adInnerView.setScaleX(1);
                adInnerView.setScaleY(1);
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        adView.requestLayout();
                        adView.invalidate();
                    }
                });
            }
        }
    }

    /**
     * Ein ImageTarget, der die Image-Url auf einen ImageView anwendet.
     */
    static class ImageTarget
    extends AbstractImageTarget
    {

        /**
         * The page view whose tag identifies the target that currently owns it.
         */
        private final View view;

        ImageTarget (View view, String image)
        {
            super(view.getContext(), image, null, 0, 0, null);
            this.view = view;
        }

        /**
         * If the page's tag is no longer this target, the page has moved on, so the bitmap is
         * released instead of being shown.
         */
        @Override
        protected void onImageBitmap (Bitmap bitmap, boolean cached)
        {
            // Der Adapter hat das Bild bereits wieder freigegeben! Wieder freigeben ...
            if (view.getTag() != this)
            {
                revoke();
                return;
            }

            // Bild setzen
            ViewUtil.findViewByClass(view, ScaleFitImageView.class).setImageBitmap(bitmap);
        }

        /**
         * Leaves the image alone when another target now owns the page, so clearing the image
         * cannot blank a newer one.
         */
        @Override
        protected void onRevokeBitmap ()
        {
            // Der Adapter hat das Bild bereits wieder freigegeben! Wieder freigeben ...
            if (view.getTag() != this)
                return;

            // Bild entfernen
            ViewUtil.findViewByClass(view, ScaleFitImageView.class).setImageDrawable(null);
        }
    }

}

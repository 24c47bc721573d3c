/*
 * Builds and updates the detail page for one broadcast at each position, using a
 * ProgramDetailHolder that is itself the page's view. getDetailHolder creates the holder around a
 * page view, and onTop/onOut pass page changes on to it so ads load and the trailer starts or
 * stops. refresh(BroadcastNG) fills every section from the broadcast. flush puts those sections
 * back to an empty, hidden state and cancels image loads, so the view can be reused. Ads load
 * lazily from dispatchDraw through updateAds, guarded by the PFLAG_ADS_LOADED bit in aFlags, and
 * are cleared on flush or detach. Scroll offset and seasons-list state are saved into a shared
 * SparseArray and read back from it.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.ads.AdsExtraData;
import de.evlator.gong.ads.AdsFactory;
import de.evlator.ads.Utils;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.broadcast.StreamInfo;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.DetailMoreEpisodesView;
import de.evlator.gong.ui.DetailRebroadcastsView;
import de.evlator.gong.ui.DetailTextView;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.klack.app.AbstractActivity;
import de.evlator.klack.app.Application;
import de.evlator.klack.app.GalleryActivity;
import de.evlator.klack.app.ProgramDetailActivity;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.DetailAfterView;
import de.evlator.klack.ui.DetailMoreInfoView;
import de.evlator.klack.ui.DetailPersonView;
import de.evlator.klack.ui.DetailRatingView;
import de.evlator.klack.ui.DetailTimeProgressView;
import de.evlator.klack.ui.DetailTitleExtraView;
import de.evlator.klack.ui.TrailerWebView;
import de.evlator.klack.util.ShareHelper;
import de.evlator.text.style.ColorSpan;
import de.evlator.text.style.ParagraphLineHeightSpan;
import de.evlator.text.style.TextSizeSpan;
import de.evlator.text.style.TextStyleSpan;
import de.evlator.text.style.TypefaceSpan;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.AbstractImageTarget;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.AdHelper;
import de.evlator.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import evlator.klack.phone.R;

public class ProgramDetailsAdapter extends AbstractDetailsAdapter {
    /**
     * Parcelable that holds only the page's vertical scroll offset; saveState stores it and
     * restoreState reads it, both under the detail-holder save id.
     */
    private static class SavedState implements Parcelable {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private int scrollY;

        /**
         * Used only by saveState, which assigns scrollY right after construction.
         */
        private SavedState() {
        }

        /**
         * Reads the one int in the order writeToParcel writes it; any added field must be read and
         * written in the same order in both methods.
         */
        protected SavedState(Parcel in) {
            scrollY = in.readInt();
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(scrollY);
        }
    }
    /**
     * The view of one detail page; it wraps the container passed at construction and is returned
     * directly by getDetailHolder once created. It also receives trailer control-state callbacks,
     * which switch the share, gallery and time-progress views on and off together with the
     * trailer's native controls.
     */
    public static class ProgramDetailHolder extends AbstractDetailHolder implements TrailerWebView.OnControlStateListener {
        private DetailMoreInfoView aViewMoreInfo;
        private final View aViewGallery;
        private final ScaleFitImageView aViewImage;
        private final ScaleFitImageView aViewImageAlt;
        private DetailTitleExtraView aViewTitleExtra;
        private DetailAfterView aViewAfter;
        private View aViewAfterHeader;
        private DetailTimeProgressView aViewTimeProgress;
        private TextView aViewPersonsTitle;
        private DetailPersonView aViewPersons;
        private View aViewHeaderMoreInfo;
        private View aViewDescriptionHeader;
        private DetailTextView aViewDescription;
        private DetailRatingView aViewRatings;
        private View aViewDescriptionSeparator;
        private DetailRebroadcastsView aViewRebroadcasts;
        private View aViewRebroadcastsHeader;
        private DetailMoreEpisodesView aViewMoreEpisodes;
        private View aViewMoreEpisodesHeader;
        /**
         * Cached persons-view state; refresh rewrites the persons header text only when the
         * director/others combination differs from these values.
         */
        private boolean aPersonsHasDirector = false;
        private boolean aPersonsHasOthers = false;
        private boolean aHasIdea = false;
        /**
         * Ad page keyword, fixed at construction from the ad view type and sent first in every ad
         * keyword list.
         */
        private String aAdsViewPage;
        private int aTime;
        /**
         * Together with the next two fields: the description, image source and text source last
         * used to build the description text; refresh rebuilds that text only when one of them
         * differs.
         */
        private String aPinImageSource;
        private String aPinTextSource;
        private String aPinDescription;
        private final ViewGroup aViewAdTop;
        private final ViewGroup aViewAdBottom;
        private final ViewGroup aViewAdBottom2;
        private final View taboolaMultiViewHeader;
        private TextView aViewSeasonInfo;
        private View aViewFactsContainer;
        private ImageView aViewFactFsk;
        private View aViewFactDolby;
        private View aViewFactLive;
        private View aViewFactStereo;
        private View aViewFactSubtitle;
        /**
         * Bit set holding PFLAG_ADS_LOADED and PFLAG_SUPPRESS_REQUEST_LAYOUT.
         */
        private int aFlags;
        private TrailerWebView aViewTrailer;
        private View aViewShare;
        /**
         * Bold verdana span for the season line; null when the asset typeface cannot be loaded.
         */
        private Object aSpanBold;
        private View aStreamProviderContainer;
        private View aBtnStreamProvider;
        private TextView aViewTextStreamProvider;
        private ScaleFitImageView aViewIconStreamProvider;
        /**
         * Field initializers run after the superclass constructor returns and before the
         * constructor body, so this lookup runs before any of the findViewById calls in the body.
         */
        private final View mediaContainer = findViewById(R.id.media_container);
        /**
         * Copied from the adapter; it picks the ad page keyword, is passed to every
         * AdsFactory.createView call, and is put into the extra-data settings.
         */
        private int aAdsViewType;
        /**
         * Set once the ad slots are filled, or once ads are deliberately left out; dispatchDraw
         * calls updateAds only while this bit is clear, and clearAds clears it.
         */
        private static final int PFLAG_ADS_LOADED = 0x0001;
        /**
         * Set while updateAds adds ad views during a draw. requestLayout ignores calls while it is
         * set, because updateAds measures and lays out the page itself.
         */
        private static final int PFLAG_SUPPRESS_REQUEST_LAYOUT = 0x0002;
        /**
         * Current loader for the main image area; callbacks from any other ImageTarget instance
         * are ignored.
         */
        private ImageTarget aImageTarget;
        /**
         * Current loader for the stream-provider channel icon; revoked and replaced whenever the
         * channel id changes or data is loading.
         */
        private ImageTargetChannel aImageTargetChannel;
        private View aViewServiceWSE;
        private View aViewSeasonsAndEpisodesHeader;
        private RecyclerView aRecyclerViewStreamSeasonsAndEpisodes;
        private DetailPersonView aViewIdea;
        private TextView aViewIdeaHeader;
        private View aViewWSELink;
        private View aViewMoreInfoSeparator;
        private View aViewShaderPlaceholder;
        private View aViewShaderPlaceholder2;
        private TextView aViewTextPlaceholder;
        /**
         * Season, episode and episode title last rendered into the season line; refresh compares
         * against them, and flush resets them to null.
         */
        private String aTextSeasonInfoSeason;
        private String aTextSeasonInfoEpisode;
        private String aTextSeasonInfoEpisodeTitle;
        private View aViewBtnWiki;
        private View aViewBtnWSE;
        private View aViewBtnImdb;

        /**
         * Loads the detail image into aViewImage and the channel bitmap into aViewImageAlt. Each
         * callback first checks that this object is still aImageTarget. A result from a load that
         * refresh, flush or detach has replaced or revoked therefore cannot overwrite newer
         * content.
         */
        private class ImageTarget extends AbstractImageTarget {

            /**
             * refresh creates one only when the detail image URL is non-null or the channel id is
             * nonzero.
             */
            ImageTarget(Context pContext, String pUrl, int pChannelId) {
                super(pContext, pUrl, null, pChannelId, 2, null);
            }

            @Override
            protected void onImageBitmap(Bitmap pBitmap, boolean pRevoked) {
                if (aImageTarget != this) return;
                aViewImage.setImageBitmap(pBitmap);
            }

            @Override
            protected void onChannelBitmap(Bitmap pBitmap, boolean pRevoked) {
                if (aImageTarget != this) return;
                aViewImageAlt.setImageBitmap(pBitmap);
            }

            @Override
            protected void onRevokeBitmap() {
                if (aImageTarget != this) return;
                aViewImageAlt.setImageDrawable(null);
                aViewImage.setImageDrawable(null);
            }
        }
        /**
         * Loads only a channel bitmap into one icon view and claims that view by storing itself as
         * the view's tag. If a callback finds a different tag, another load has taken the view
         * over, so this one revokes itself and draws nothing.
         */
        private static class ImageTargetChannel extends AbstractImageTarget {

            private final ScaleFitImageView imageView;

            /**
             * The tag is set here, before trigger runs, so ownership is in place before any
             * callback can arrive.
             */
            protected ImageTargetChannel(ScaleFitImageView view, String pUrl, int pChannelId) {
                super(view.getContext(), pUrl, null, pChannelId, 3, null);
                this.imageView = view;
                imageView.setTag(this);

            }

            @Override
            protected void onImageBitmap(Bitmap pBitmap, boolean pRevoked) {
                if(this.imageView.getTag() != this)
                    revoke();
            }

            @Override
            protected void onChannelBitmap(Bitmap pBitmap, boolean pRevoked) {
                if(this.imageView.getTag() != this) {
                    revoke();
                    return;
                }
                this.imageView.setImageDrawable(new BitmapDrawable(this.imageView.getResources(), pBitmap));
            }

            @Override
            protected void onRevokeBitmap() {
                if(this.imageView.getTag() != this) {
                    return;
                }
                imageView.setImageDrawable(null);
                imageView.setTag(null);
            }
        }
        /**
         * Finds every section view in the container, installs the click handlers and prepares the
         * bold span. The ad view type is read from the adapter here, so the adapter must set
         * aAdsViewType before any holder exists; the adapter's constructor does this.
         */
        protected ProgramDetailHolder(ProgramDetailsAdapter pAdapter, View pContainer) {
            super(pAdapter, pContainer);
            aAdsViewType = pAdapter.aAdsViewType;
            // The ad view type selects the ad page keyword: highlights gives "highlights", and any
            // other type gives "detail".
            aAdsViewPage = (aAdsViewType & AdsFactory.VIEW_TYPE_MASK) == AdsFactory.VIEW_TYPE_HIGHLIGHTS ? "highlights" : "detail";
            // The scroll target is the container's first child; getScrollTargetScrollY reads it
            // when saveState stores the offset.
            aViewScrollTarget = ((ViewGroup) pContainer).getChildAt(0);
            aViewMoreInfo = findViewById(R.id.item_more_info);
            aViewGallery = findViewById(R.id.item_gallery);
            aViewImage = findViewById(de.gong.base.R.id.item_image);
            aViewImageAlt = findViewById(de.gong.base.R.id.item_image_alt);
            aViewTitleExtra = findViewById(de.gong.base.R.id.item_title);
            aViewAfter = findViewById(R.id.item_after);
            aViewAfterHeader = findViewById(R.id.item_after_header);
            aViewTimeProgress = findViewById(de.gong.base.R.id.item_indicator);
            aViewPersonsTitle = findViewById(R.id.item_person_header);
            aViewPersons = findViewById(R.id.item_person);
            aViewHeaderMoreInfo = findViewById(R.id.header_more_info);
            aViewDescriptionHeader = findViewById(R.id.item_description_header);

            // Some layouts may use a plain view for the description; only a DetailTextView is
            // kept, otherwise aViewDescription stays null and every later description step skips
            // it.
            final View tmpViewDescription = findViewById(de.gong.base.R.id.item_description);
            if(tmpViewDescription instanceof DetailTextView)
                aViewDescription = (DetailTextView) tmpViewDescription;
            aViewRatings = findViewById(de.gong.base.R.id.item_rating);
            aViewDescriptionSeparator = findViewById(R.id.item_description_separator);
            aViewRebroadcasts = findViewById(R.id.item_rebroadcasts);
            aViewRebroadcastsHeader = findViewById(R.id.item_rebroadcasts_header);
            aViewMoreEpisodes = findViewById(R.id.item_more_episodes);
            aViewMoreEpisodesHeader = findViewById(R.id.item_more_episodes_header);
            aViewAdTop = findViewById(R.id.ad0);
            aViewAdBottom = findViewById(R.id.ad1);
            this.aViewAdBottom2 = findViewById(R.id.ad2);
            taboolaMultiViewHeader = findViewById(R.id.taboola_multi_view_header);
            aViewSeasonInfo = findViewById(R.id.item_season_info);
            aViewFactsContainer = findViewById(R.id.broadcast_details_facts);
            aViewFactFsk = findViewById(R.id.broadcast_details_facts_fsk);
            aViewFactDolby = findViewById(R.id.broadcast_details_facts_is_dolby);
            aViewFactLive = findViewById(R.id.broadcast_details_facts_is_live);
            aViewFactStereo = findViewById(R.id.broadcast_details_facts_is_stereo);
            aViewFactSubtitle = findViewById(R.id.broadcast_details_facts_is_subtitle);
            aViewTrailer = findViewById(R.id.trailer_view);
            aViewShare = findViewById(R.id.item_share);

            // Bold verdana from the assets, obtained through TypefaceCache; a null result leaves
            // aSpanBold unset.
            final Typeface font = TypefaceCache.getAssetTypeface(getContext(), "verdana", Typeface.BOLD);
            if(font != null)
                aSpanBold = new TypefaceSpan(font);

            final SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(" mehr...");
            ssb.setSpan(new ColorSpan(ContextCompat.getColor(tmpViewDescription.getContext(), de.gong.base.R.color.magenta)),
                    0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            // A tap toggles collapse, except when there is no broadcast, for stream placeholders
            // and for stream broadcasts outside the flatrate. The persons, gallery and share
            // handlers below use the same guard.
            if(aViewDescription != null)
                aViewDescription.setOnClickListener(pView -> {
                    final BroadcastNG broadcastNG = getBroadcast();
                    if(broadcastNG == null || broadcastNG.isStreamPlaceHolder()
                            || broadcastNG.isStreamBroadcast() && !broadcastNG.isStreamInFlatrate()) return;

                    aViewDescription.setCollapsed(!aViewDescription.isCollapsed());
                });

            aViewPersons.setOnClickListener(pView -> {
                BroadcastNG broadcastNG = getBroadcast();
                if(broadcastNG == null || broadcastNG.isStreamPlaceHolder()
                        || broadcastNG.isStreamBroadcast() && !broadcastNG.isStreamInFlatrate()) return;

                aViewPersons.setCollapsed(!aViewPersons.isCollapsed());
            });
            // Rebroadcasts and more-episodes toggle collapse without checking the broadcast.
            aViewRebroadcasts.setOnClickListener(pView -> {
                aViewRebroadcasts.setCollapsed(!aViewRebroadcasts.isCollapsed());
            });
            aViewMoreEpisodes.setOnClickListener(pView -> {
                aViewMoreEpisodes.setCollapsed(!aViewMoreEpisodes.isCollapsed());
            });

            aViewGallery.setOnClickListener(pView -> {
                BroadcastNG broadcastNG = getBroadcast();
                if(broadcastNG == null || broadcastNG.isStreamPlaceHolder()
                        || broadcastNG.isStreamBroadcast() && !broadcastNG.isStreamInFlatrate()) return;
                GalleryActivity.startActivity(pView.getContext(), broadcastNG.id);
            });
            aViewShare.setOnClickListener(pView -> {
                BroadcastNG broadcastNG = getBroadcast();
                if(broadcastNG == null || broadcastNG.isStreamPlaceHolder()
                        || broadcastNG.isStreamBroadcast() && !broadcastNG.isStreamInFlatrate()) return;
                onBroadcastShare(pView.getContext(), broadcastNG);

            });
            // The after view reports Long.MIN_VALUE when there is no following broadcast, and the
            // tap then does nothing. Station program data is fetched ahead only for a positive
            // time and a nonzero channel id; for example, time 0 passes null data. The streaming
            // flag is false when the channel lookup finds nothing.
            aViewAfter.setOnClickListener(v -> {
                final long broadcastId = aViewAfter.getBroadcastId();
                if(broadcastId != Long.MIN_VALUE) {
                    final int channelId = aViewAfter.getChannelId();
                    final int time = aViewAfter.getTime();
                    final BroadcastDataNG data = time > 0 && channelId != 0 ? BroadcastDataNG.obtainProgramByStation(time, false, false, channelId) : null;
                    final Channel channel = AbstractSession.getChannelById(channelId);
                    ProgramDetailActivity.startActivity(getContext(), ShortBroadcastInfo.buildFrom(broadcastId, channelId, channel != null && channel.isStreaming), data, true);
                }
            });
            // Registers this holder so onControlStateChanged can follow the trailer's native
            // controls.
            if(aViewTrailer != null)
                aViewTrailer.setOnControlStateListener(this);

            aStreamProviderContainer = findViewById(R.id.btn_stream_provider_container);
            aBtnStreamProvider = findViewById(R.id.btn_stream_provider);
            aViewTextStreamProvider = findViewById(R.id.btn_stream_provider_text);
            aViewIconStreamProvider =  findViewById(R.id.btn_stream_provider_icon);
            aViewServiceWSE  = findViewById(R.id.btn_stream_provider_service_wse);
            aViewSeasonsAndEpisodesHeader = findViewById(R.id.item_seasons_and_episodes_header);
            aRecyclerViewStreamSeasonsAndEpisodes = findViewById(R.id.rv_seasons_and_episodes);
            // The layout manager reports that it cannot scroll vertically, so the seasons list
            // never scrolls on its own axis.
            if(aRecyclerViewStreamSeasonsAndEpisodes != null) {
                final LinearLayoutManager layoutManager = new LinearLayoutManager(aRecyclerViewStreamSeasonsAndEpisodes.getContext()) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                };
                aRecyclerViewStreamSeasonsAndEpisodes.setLayoutManager(layoutManager);
            }
            aViewIdea = findViewById(R.id.item_idea);
            // The idea view is limited to idea entries; it has its own header and collapse toggle,
            // separate from the persons view.
            aViewIdea.setIdeaOnly(true);
            aViewIdea.setOnClickListener(pView -> {
                aViewIdea.setCollapsed(!aViewIdea.isCollapsed());
            });
            aViewIdeaHeader = findViewById(R.id.item_idea_header);
            aViewWSELink = findViewById(R.id.btn_wse_link);
            aViewMoreInfoSeparator = findViewById(R.id.item_more_info_separator);
            aViewShaderPlaceholder = findViewById(R.id.shader_placeholder);
            aViewShaderPlaceholder2 = findViewById(R.id.detail_shader_placeholder);
            aViewTextPlaceholder = findViewById(R.id.text_placeholder);

            aViewBtnImdb = findViewById(R.id.btn_imdb);
            aViewBtnWSE = findViewById(R.id.btn_wse);
            aViewBtnWiki = findViewById(R.id.btn_wiki);
            // Drawing is enabled on creation; updateAds turns it off once ads are settled, and
            // clearing ads in flush or detach turns it back on.
            setWillNotDraw(false);
        }

        /**
         * Shares unless the broadcast is null or is a stream outside the flatrate; the share click
         * handler filters out placeholders before calling this.
         */
        private void onBroadcastShare(final Context pContext, final BroadcastNG pBroadcast) {
            if(pBroadcast == null || pBroadcast.isStreamBroadcast() && !pBroadcast.isStreamInFlatrate()) return;
            ShareHelper.doShareBroadcast(pContext, pBroadcast);
        }

        @Override
        protected void refresh(BroadcastNG pData) {
            aViewTitleExtra.setBroadcast(pData);
            aViewTimeProgress.setBroadcast(pData);
            aViewPersons.setBroadcast(pData);
            aViewPersonsTitle.setVisibility(aViewPersons.getVisibility());
            aViewMoreInfo.setBroadcast(pData);
            aViewAfter.setBroadcast(pData);
            aViewAfterHeader.setVisibility(aViewAfter.getVisibility());
            aViewRebroadcasts.setBroadcast(pData);
            aViewRebroadcastsHeader.setVisibility(aViewRebroadcasts.getVisibility());
            aViewMoreEpisodes.setBroadcast(pData);
            aViewMoreEpisodesHeader.setVisibility(aViewMoreEpisodes.getVisibility());
            aViewIdea.setBroadcast(pData);
            aViewIdeaHeader.setVisibility(aViewIdea.getVisibility());

            // isStreamNotInFlatrate is true for placeholders, and for stream broadcasts that have
            // flag bit 0x400000 clear and are not in the flatrate. It drives the placeholder
            // shaders, the placeholder text, the provider button's behaviour and the trailer's
            // absence.
            final boolean isStreamPlaceHolder = pData != null && pData.isStreamPlaceHolder();
            final boolean isStreamNotInFlatrate = isStreamPlaceHolder || (pData != null && pData.isStreamBroadcast() && (pData.flags & 0x400000) == 0 && !pData.isStreamInFlatrate());
            aViewHeaderMoreInfo.setVisibility(isStreamPlaceHolder ? View.GONE : View.VISIBLE);

            // For example, director and actors give "Regie & Darsteller", and a director alone
            // gives "Regie". When neither is present, the previous text is left as it was.
            if(aViewPersons.getVisibility() != View.GONE
                    && (aViewPersons.hasDirector() != aPersonsHasDirector || aViewPersons.hasOthers() != aPersonsHasOthers)) {
                aPersonsHasDirector = aViewPersons.hasDirector();
                aPersonsHasOthers = aViewPersons.hasOthers();

                if(aPersonsHasDirector && aPersonsHasOthers)
                    aViewPersonsTitle.setText("Regie & Darsteller");
                else if(aPersonsHasDirector)
                    aViewPersonsTitle.setText("Regie");
                else if(aPersonsHasOthers)
                    aViewPersonsTitle.setText("Darsteller");
            }

            if(aViewIdea.getVisibility() != View.GONE && aViewIdea.hasIdea() != aHasIdea) {
                aHasIdea = aViewIdea.hasIdea();
            }

            // Compares string references, so a new but equal string also rebuilds the line; when
            // all three are null the line is hidden and emptied.
            if(aTextSeasonInfoSeason != pData.season || aTextSeasonInfoEpisode != pData.episode || aTextSeasonInfoEpisodeTitle != pData.episodeTitle) {
                aTextSeasonInfoSeason = pData.season;
                aTextSeasonInfoEpisode = pData.episode;
                aTextSeasonInfoEpisodeTitle = pData.episodeTitle;

                if(pData.season == null && pData.episode == null && pData.episodeTitle == null) {
                    aViewSeasonInfo.setVisibility(View.GONE);
                    aViewSeasonInfo.setText(null);
                } else {
                    // Builds the season label, the episode label and then the title, with boldEnd
                    // marking the end of the bold part. For example, season 2 and episode 5 give
                    // "Staffel 2, Folge 5" with boldEnd 18. Appending ": " then raises boldEnd to
                    // 19, so the colon is bold, and the title follows in regular weight.
                    final SpannableStringBuilder ssb = new SpannableStringBuilder();

                    int boldEnd = 0;

                    if(pData.season != null) {
                        ssb.append("Staffel ").append(pData.season);
                        boldEnd = ssb.length();
                    }

                    if(pData.episode != null) {
                        if(pData.season != null) ssb.append(", ");
                        ssb.append("Folge ").append(pData.episode);
                        boldEnd = ssb.length();
                    }

                    if(pData.episodeTitle != null) {
                        // With no episode number, the label "Folge: " is added and boldEnd stops
                        // before its trailing space. A title alone therefore gives a bold "Folge:"
                        // (boldEnd 6) followed by the title.
                        if(pData.episode == null) {
                            if(pData.season != null) ssb.append(", ");
                            ssb.append("Folge: ");
                            boldEnd = ssb.length() - 1;
                        }
                        else if(boldEnd > 0) {
                            ssb.append(": ");
                            boldEnd++;
                        }

                        ssb.append(pData.episodeTitle);
                    }

                    if(boldEnd > 0)
                        ssb.setSpan(aSpanBold, 0, boldEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                    aViewSeasonInfo.setText(ssb);
                    aViewSeasonInfo.setVisibility(View.VISIBLE);
                }
            }

            // The description block is rebuilt only when one of its three source strings changed.
            // TextUtils.equals treats null and "" as different, so a switch between them also
            // rebuilds.
            if(aViewDescription != null && (!TextUtils.equals(aPinDescription, pData.description)
                    || !TextUtils.equals(aPinImageSource, pData.sourceImage)
                    || !TextUtils.equals(aPinTextSource, pData.sourceDescription))) {
                aPinDescription = pData.description;
                aPinImageSource = pData.sourceImage;
                aPinTextSource = pData.sourceDescription;

                // prevLength is where the gray source line starts. Integer.MAX_VALUE means no
                // source line, 0 means sources without a description. The value is also passed to
                // setText as its second argument.
                int prevLength = Integer.MAX_VALUE;

                SpannableStringBuilder ssbE = !TextUtils.isEmpty(aPinDescription) ? new SpannableStringBuilder(aPinDescription) : null;

                if(!TextUtils.isEmpty(aPinImageSource) || !TextUtils.isEmpty(aPinTextSource)) {
                    // After a description, a blank line separates the sources, and a paragraph
                    // line-height span of 5 times density, rounded, covers the second newline; at
                    // density 2 that is (int)(0.5 + 10) = 10.
                    if(ssbE != null) {
                        ssbE.append("\n\n");
                        prevLength = ssbE.length();
                        ssbE.setSpan(new ParagraphLineHeightSpan((int) (0.5f + aViewDescription.getResources().getDisplayMetrics().density * 5f)), prevLength - 1, prevLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    } else {
                        prevLength = 0;
                        ssbE = new SpannableStringBuilder();
                    }

                    // Gives "Bild: X, Text: Y". The comma is added only when the length has moved
                    // past prevLength, that is, when an image source was written.
                    if(!TextUtils.isEmpty(aPinImageSource)) ssbE.append("Bild: ").append(aPinImageSource);
                    if(!TextUtils.isEmpty(aPinTextSource)) {
                        if(ssbE.length() != prevLength) ssbE.append(", ");
                        ssbE.append("Text: ").append(aPinTextSource);
                    }

                    // The whole source line is gray, and its size is 12 times density; density 3
                    // gives 36.
                    ssbE.setSpan(new ColorSpan(0xffb7b7b7), prevLength, ssbE.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ssbE.setSpan(new TextSizeSpan(12f * aViewDescription.getResources().getDisplayMetrics().density), prevLength, ssbE.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                if(ssbE == null) {
                    aViewDescription.setVisibility(View.GONE);
                } else {
                    // The view's text is replaced only when it differs, but the view is made
                    // visible in either case.
                    if(!TextUtils.equals(aViewDescription.getText(), ssbE))
                        aViewDescription.setText(ssbE, prevLength);
                    aViewDescription.setVisibility(View.VISIBLE);
                }
            }

            // The header follows the description, and stays hidden when the layout has no
            // DetailTextView.
            aViewDescriptionHeader.setVisibility(aViewDescription != null ? aViewDescription.getVisibility() : View.GONE);
            aViewRatings.setBroadcast(pData);
            // The separator disappears only when both the description header and the ratings are
            // gone.
            aViewDescriptionSeparator.setVisibility(aViewDescriptionHeader.getVisibility() == View.GONE && aViewRatings.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);
            aViewShare.setVisibility(View.VISIBLE);

            // A stream broadcast hides the facts row entirely. Otherwise, each fact icon's selected
            // state mirrors one flag bit. Dolby is set by either bit of 0x30, and the FSK icon is
            // chosen by image level.
            if(pData.isStreamBroadcast()) {
                aViewFactsContainer.setVisibility(View.GONE);
            } else {
                aViewFactsContainer.setVisibility(View.VISIBLE);
                aViewFactDolby.setSelected((pData.flags & 0x30) != 0);
                aViewFactLive.setSelected((pData.flags & 0x80) != 0);
                aViewFactStereo.setSelected((pData.flags & 0x8) != 0);
                aViewFactSubtitle.setSelected((pData.flags & 0x40) != 0);
                aViewFactFsk.setImageLevel(pData.getFSK());
            }
            // The gallery shows only with flag bit 0x10000; onControlStateChanged tests the same
            // bit.
            aViewGallery.setVisibility((pData.flags & 0x10000) != 0 ? View.VISIBLE : View.GONE);

            // A new image load starts when there is no target, when data is loading, or when the
            // URL/channel pair changed. The previous target is revoked first so its callbacks
            // stop. While data is loading, the old target is dropped and no new one is created.
            if(aImageTarget == null || aDataLoading || !aImageTarget.equals(pData.imageDetail, pData.channelId)) {
                if(aImageTarget != null) {
                    aImageTarget.revoke();
                    aImageTarget = null;
                }

                if(!aDataLoading && (pData.imageDetail != null || pData.channelId != 0))
                    (aImageTarget = new ImageTarget(getContext(), pData.imageDetail, pData.channelId)).trigger();

            }

            // The trailer appears only with an IMDb id, loaded data and a broadcast that is not
            // isStreamNotInFlatrate. The id and poster are also stored as view tags so
            // activateTrailerIfAvailable can restart the trailer after onOut hid it; clearing the
            // tags here stops that restart.
            if(pData.imdb == null || aDataLoading || isStreamNotInFlatrate) {
                if(aViewTrailer != null) {
                    aViewTrailer.setToPlayIMDdID(null, null);
                    aViewTrailer.setVisibility(View.GONE);
                    aViewTrailer.setTag(R.id.trailer_imdb, null);
                    aViewTrailer.setTag(R.id.trailer_poster, null);
                }
            } else if(aViewTrailer != null) {
                aViewTrailer.setTag(R.id.trailer_imdb, pData.imdb);
                aViewTrailer.setTag(R.id.trailer_poster, Helper.selectNotEmpty(pData.imageDetail,pData.image));

                aViewTrailer.setToPlayIMDdID(pData.imdb, Helper.selectNotEmpty(pData.imageDetail,pData.image));
                aViewTrailer.setVisibility(View.VISIBLE);
            }

            // The provider row shows when a provider link exists or the stream is outside the
            // flatrate; the click action, label and icon below each depend on which case applies.
            if(aStreamProviderContainer != null) {
                final boolean hasProviderLink = pData.hasStreamProviderLink();
                aStreamProviderContainer.setVisibility(hasProviderLink || isStreamNotInFlatrate ? View.VISIBLE : View.GONE);
                final Context context = aStreamProviderContainer.getContext();
                if(aBtnStreamProvider != null) {
                    // For non-flatrate streams, the click opens streamWSELink, with the
                    // url_wse_website string as the alternative passed to Helper.selectNotEmpty.
                    // Otherwise, no stream infos opens streamProviderLink if it is set, one info
                    // opens that stream through the channel, and several infos show the
                    // multi-stream dialog. A single null entry also leads to the dialog.
                    final View.OnClickListener listener = hasProviderLink || isStreamNotInFlatrate ? pView -> {
                        if(isStreamNotInFlatrate)
                            ((AbstractActivity)context).openInExternalAppOrShowPlayStore(null, null, Helper.selectNotEmpty(pData.streamWSELink,context.getString(R.string.url_wse_website)));
                        else {
                            final StreamInfo[] streamInfos = pData.getStreamInfos();
                            if(streamInfos == null || streamInfos.length <= 0) {
                                if(!TextUtils.isEmpty(pData.streamProviderLink)) ((AbstractActivity)context).openInExternalAppOrShowPlayStore(null, null, pData.streamProviderLink);
                            } else if(streamInfos.length == 1) {
                                final StreamInfo streamInfo  = streamInfos[0];
                                if(streamInfo != null) {
                                    if(context instanceof AbstractActivity)
                                        ((AbstractActivity)context).openInExternalAppOrShowPlayStore(Session.getChannelById(pData.channelId), streamInfo);
                                } else {
                                    if(context instanceof ProgramDetailActivity)
                                        ((ProgramDetailActivity)context).showMultiStreamDialog(pData);
                                }
                            } else {
                                if(context instanceof ProgramDetailActivity)
                                    ((ProgramDetailActivity)context).showMultiStreamDialog(pData);
                            }
                        }
                    } : null;
                    aBtnStreamProvider.setOnClickListener(listener);
                }
                if(aViewTextStreamProvider != null) {
                    // Non-flatrate streams get the other-providers text. With a provider link, the
                    // label is formatted with the channel's clean name, or "" when the channel is
                    // unknown; with neither, there is no text.
                    final Channel channel = AbstractSession.getChannelById(pData.channelId);
                    if(isStreamNotInFlatrate) {
                        aViewTextStreamProvider.setText(aViewTextStreamProvider.getContext().getString(R.string.textShowOtherProviders));
                    } else {
                        final String channelName = channel != null ? channel.getNameClean() : "";
                        aViewTextStreamProvider.setText(hasProviderLink ? aViewTextStreamProvider.getContext().getString(R.string.textBtnStreamProviderFmt, channelName) : null);
                    }
                }
                if(aViewIconStreamProvider != null) {
                    // Non-flatrate streams show a fixed icon with a placeholder background and 3dp
                    // padding, for example 6 at density 2. This padding, and the zero paddings
                    // below, are applied through post, so they take effect on a later pass of the
                    // message loop.
                    if(isStreamNotInFlatrate) {
                        final Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_wer_streamt_es, null);
                        if(aViewIconStreamProvider.getDrawable() != drawable) aViewIconStreamProvider.setImageDrawable(drawable);
                        aViewIconStreamProvider.post(() -> {
                            final int padding = (int) (3.0f * getResources().getDisplayMetrics().density);
                            aViewIconStreamProvider.setPadding(padding,padding,padding,padding);
                        });

                        aViewIconStreamProvider.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_icon_stream_provider_placeholder, null));
                    } else if(!hasProviderLink) {
                        if(aImageTargetChannel != null) {
                            aImageTargetChannel.revoke();
                            aImageTargetChannel = null;
                        }
                        aViewIconStreamProvider.setImageBitmap(null);
                        aViewIconStreamProvider.setBackgroundDrawable(null);
                        aViewIconStreamProvider.post(() -> aViewIconStreamProvider.setPadding(0,0,0,0));

                    } else {
                        aViewIconStreamProvider.post(() -> aViewIconStreamProvider.setPadding(0,0,0,0));

                        aViewIconStreamProvider.setBackgroundDrawable(null);
                        // The URL is always null here, so only the channel id decides reuse. The
                        // load is kept while that id matches and data is not loading; otherwise it
                        // is replaced, and no load starts for channel id 0.
                        if(aImageTargetChannel == null || aDataLoading
                                || !aImageTargetChannel.equals(null, pData.channelId)) {
                            if(aImageTargetChannel != null) {
                                aImageTargetChannel.revoke();
                                aImageTargetChannel = null;
                            }

                            if(!aDataLoading && pData.channelId != 0)
                                (aImageTargetChannel = new ImageTargetChannel(aViewIconStreamProvider, null, pData.channelId)).trigger();
                        }
                    }
                }
                if(aViewServiceWSE != null) {
                    aViewServiceWSE.setVisibility(isStreamNotInFlatrate ? View.VISIBLE : View.GONE);
                }
            }

            // The seasons adapter, its item decoration and the disabled item animator are set up
            // once and then updated in place; flush removes the adapter and every decoration, so
            // this setup runs again on a reused page.
            final boolean hasStreamSeasons = pData.hasStreamSeasons();
            if(aViewSeasonsAndEpisodesHeader != null) {
                aViewSeasonsAndEpisodesHeader.setVisibility(hasStreamSeasons ? View.VISIBLE : View.GONE);
            }
            if(aRecyclerViewStreamSeasonsAndEpisodes != null) {
                if(!hasStreamSeasons) {
                    aRecyclerViewStreamSeasonsAndEpisodes.setAdapter(null);
                } else {
                    SeasonsAndEpisodesRecyclerAdapter recyclerAdapter = (SeasonsAndEpisodesRecyclerAdapter) aRecyclerViewStreamSeasonsAndEpisodes.getAdapter();
                    if(recyclerAdapter == null) {
                        recyclerAdapter = new SeasonsAndEpisodesRecyclerAdapter();
                        aRecyclerViewStreamSeasonsAndEpisodes.setItemAnimator(null);
                        aRecyclerViewStreamSeasonsAndEpisodes.setAdapter(recyclerAdapter);
                        aRecyclerViewStreamSeasonsAndEpisodes.addItemDecoration(new SeasonsAndEpisodesRecyclerAdapter.ItemDecoration());
                    }
                    recyclerAdapter.update(hasStreamSeasons ? pData : null);
                }

                aRecyclerViewStreamSeasonsAndEpisodes.setVisibility(hasStreamSeasons ? View.VISIBLE : View.GONE);
            }
            if(aViewWSELink != null) {
                // The link row appears only for a stream broadcast, at least one additional paid
                // season exists, and streamWSELink is not empty.
                if(!pData.isStreamBroadcast()
                        || pData.additionalPaidSeasonsCount <= 0 || TextUtils.isEmpty(pData.streamWSELink)) {
                    aViewWSELink.setVisibility(View.GONE);
                    aViewWSELink.setOnClickListener(null);
                } else {
                    // The handler uses the pData of this refresh and checks the link again before
                    // opening it.
                    aViewWSELink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!TextUtils.isEmpty(pData.streamWSELink) && aViewWSELink.getContext() instanceof AbstractActivity)
                                ((AbstractActivity)aViewWSELink.getContext()).openInExternalAppOrShowPlayStore(null, null, pData.streamWSELink);
                        }
                    });
                    // The middle of the three label parts, including its trailing space, is set in
                    // bold verdana; pos and posEnd mark that part.
                    final TextView text1 = aViewWSELink.findViewById(R.id.text_1);
                    if(text1 != null) {
                        final SpannableStringBuilder ssb = new SpannableStringBuilder();
                        ssb.append("Bei ");
                        final int pos = ssb.length();
                        ssb.append("WerStreamt.es ");
                        final int posEnd = ssb.length();
                        ssb.append("anzeigen:");
                        final Typeface typeface = TypefaceCache.getAssetTypeface(aViewWSELink.getContext(), "verdana", Typeface.BOLD);
                        ssb.setSpan(new TextStyleSpan(typeface), pos, posEnd, SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
                        text1.setText(ssb);
                    }
                    final TextView text2 = aViewWSELink.findViewById(R.id.text_2);
                    if(text2 != null) {
                        // A count of 1 uses the singular string; any larger count goes into the
                        // plural format.
                        if(pData.additionalPaidSeasonsCount == 1)
                            text2.setText(aViewWSELink.getContext().getString(R.string.textWSELinkDescriptionSingle));
                        else
                            text2.setText(aViewWSELink.getContext().getString(R.string.textWSELinkDescriptionPluralFmt, pData.additionalPaidSeasonsCount));
                    }

                    aViewWSELink.setVisibility(View.VISIBLE);
                }
            }

            // The more-info separator and header are hidden only for placeholders; flush makes the
            // separator visible again.
            if(aViewMoreInfoSeparator != null) {
                aViewMoreInfoSeparator.setVisibility(isStreamPlaceHolder ? View.GONE : View.VISIBLE);
            }

            if(aViewShaderPlaceholder != null) {
                aViewShaderPlaceholder.setVisibility(isStreamNotInFlatrate ? View.VISIBLE : View.GONE);
            }

            if(aViewShaderPlaceholder2 != null) {
                aViewShaderPlaceholder2.setVisibility(isStreamNotInFlatrate ? View.VISIBLE : View.GONE);
            }

            // Placeholder text is the no-data message for stream placeholders and the
            // not-in-flatrate message for other non-flatrate streams; it is visible only when
            // isStreamNotInFlatrate is true.
            if(aViewTextPlaceholder != null) {
                String text = null;
                if(pData.isStreamBroadcast()) {
                    if(pData.isStreamPlaceHolder()) {
                        text = aViewTextPlaceholder.getContext().getString(R.string.textStreamNoDataAvailable);
                    } else if (!pData.isStreamInFlatrate()) {
                        text = aViewTextPlaceholder.getContext().getString(R.string.textStreamNotInFlatrate);
                    }
                }
                if(!TextUtils.equals(aViewTextPlaceholder.getText(), text)) aViewTextPlaceholder.setText(text);
                aViewTextPlaceholder.setVisibility(isStreamNotInFlatrate ? View.VISIBLE : View.GONE);
            }

            // Each link button and its inner icon are enabled together only when the matching link
            // is non-empty, and their click handlers are removed otherwise.
            final View imdb_link_tmp = aViewBtnImdb.findViewById(de.gong.base.R.id.icon);
            if(!TextUtils.isEmpty(pData.imdbLink)) {
                aViewBtnImdb.setEnabled(true);
                aViewBtnImdb.setOnClickListener(pView -> {
                    if(pData == null) return;
                    onImdbClicked(pData);
                });
                imdb_link_tmp.setEnabled(true);
            } else {
                aViewBtnImdb.setOnClickListener(null);
                aViewBtnImdb.setEnabled(false);
                imdb_link_tmp.setEnabled(false);
            }

            final View wseLinkIcon = aViewBtnWSE.findViewById(de.gong.base.R.id.icon);
            if(!TextUtils.isEmpty(pData.streamWSELink)) {
                aViewBtnWSE.setEnabled(true);
                aViewBtnWSE.setOnClickListener(pView -> {
                    if(pData == null) return;
                    onWSEClicked(pData);
                });
                wseLinkIcon.setEnabled(true);
            } else {
                aViewBtnWSE.setOnClickListener(null);
                aViewBtnWSE.setEnabled(false);
                wseLinkIcon.setEnabled(false);
            }

            // The wiki button gets a new handler on every refresh, whatever links the broadcast
            // has.
            aViewBtnWiki.setOnClickListener(pView -> {
                if(pData == null) return;
                onWikiClicked(pData);
            });
        }

        @Override
        protected void flush() {
            if(aViewTrailer != null) {
                aViewTrailer.setToPlayIMDdID(null, null);
                aViewTrailer.setVisibility(View.GONE);
            }

            aViewPersons.setCollapsed(true);
            aViewPersons.setBroadcast(null);
            aViewPersonsTitle.setVisibility(View.GONE);
            aViewRebroadcastsHeader.setVisibility(View.GONE);
            aViewRebroadcasts.setCollapsed(true);
            aViewRebroadcasts.setBroadcast(null);
            aViewMoreEpisodesHeader.setVisibility(View.GONE);
            aViewMoreEpisodes.setCollapsed(true);
            aViewMoreEpisodes.setBroadcast(null);
            aViewIdea.setCollapsed(true);
            aViewIdea.setBroadcast(null);
            aViewIdeaHeader.setVisibility(View.GONE);

            aViewGallery.setVisibility(View.GONE);
            aViewDescriptionHeader.setVisibility(View.GONE);
            if(aViewDescription != null) {
                aViewDescription.setVisibility(View.GONE);
                aViewDescription.setCollapsed(true);
                aViewDescription.setText(null);
            }

            aViewRatings.setBroadcast(null);
            aViewDescriptionSeparator.setVisibility(View.GONE);
            aViewTitleExtra.setBroadcast(null);
            aViewTimeProgress.setBroadcast(null);
            aViewMoreInfo.setBroadcast(null);
            aViewAfter.setBroadcast(null);
            aViewAfterHeader.setVisibility(View.GONE);
            // The description is cleared again only if a description was pinned; the two source
            // pins are reset in every case, so refresh compares against null.
            if(aPinDescription != null) {
                if(aViewDescription != null) {
                    aViewDescription.setVisibility(View.GONE);
                    aViewDescription.setText(null);
                }
                aPinDescription = null;
            }
            aPinImageSource = null;
            aPinTextSource = null;

            // The season line is cleared only when one of its cached parts was set.
            if(aTextSeasonInfoSeason != null || aTextSeasonInfoEpisode != null || aTextSeasonInfoEpisodeTitle != null) {
                aViewSeasonInfo.setVisibility(View.GONE);
                aViewSeasonInfo.setText(null);
                aTextSeasonInfoSeason = null;
                aTextSeasonInfoEpisode = null;
                aTextSeasonInfoEpisodeTitle = null;
            }

            aViewShare.setVisibility(View.GONE);
            if(aTime != 0) aTime = 0;

            aViewFactDolby.setSelected(false);
            aViewFactLive.setSelected(false);
            aViewFactStereo.setSelected(false);
            aViewFactSubtitle.setSelected(false);

            if(aImageTarget != null) {
                aImageTarget.revoke();
                aImageTarget = null;
            }
            if(aImageTargetChannel != null) {
                aImageTargetChannel.revoke();
                aImageTargetChannel = null;
            }

            aViewWSELink.setOnClickListener(null);
            aViewWSELink.setVisibility(View.GONE);
            aViewMoreInfoSeparator.setVisibility(View.VISIBLE);
            aViewServiceWSE.setVisibility(View.GONE);
            aViewShaderPlaceholder.setVisibility(View.GONE);
            aViewShaderPlaceholder2.setVisibility(View.GONE);
            aViewTextPlaceholder.setVisibility(View.GONE);
            aRecyclerViewStreamSeasonsAndEpisodes.setAdapter(null);
            // Decorations are removed from the last index down, so the indices still to be removed
            // stay valid.
            int t = aRecyclerViewStreamSeasonsAndEpisodes.getItemDecorationCount();
            while (--t >= 0) {
                aRecyclerViewStreamSeasonsAndEpisodes.removeItemDecorationAt(t);
            }

            // Ad views survive the reset when AdsFactory.isUsingSharedContext() is true.
            // Otherwise, they are dropped and reloaded on the next draw.
            if(!AdsFactory.isUsingSharedContext()) {
                clearAds();
                setWillNotDraw(false);
            }
        }
        /**
         * Called when this page becomes the current one: ads are loaded or given fresh extra data
         * without a forced layout pass, and a trailer hidden by onOut is restarted.
         */
        protected void onTop() {
            updateAds(false);
            activateTrailerIfAvailable();
        }
        /**
         * Stops and hides the trailer but keeps its tags, so onTop can bring it back.
         */
        protected void onOut() {
            deactivateTrailer();
        }

        private void deactivateTrailer() {
            if(aViewTrailer != null) {
                aViewTrailer.setToPlayIMDdID(null, null);
                aViewTrailer.setVisibility(View.GONE);
            }
        }

        /**
         * Does nothing while the trailer is visible; otherwise it restarts from the id and poster
         * tags stored by refresh.
         */
        private void activateTrailerIfAvailable() {
            if(aViewTrailer != null && aViewTrailer.getVisibility() == View.GONE) {
                final String imdb = (String) aViewTrailer.getTag(R.id.trailer_imdb);
                if(!TextUtils.isEmpty(imdb)) {
                    final String image = (String) aViewTrailer.getTag(R.id.trailer_poster);
                    aViewTrailer.setToPlayIMDdID(imdb, image);
                    aViewTrailer.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Empties all three ad slots and resets their tags; a null tag is what makes updateAds
         * create a new ad in that slot. Clearing PFLAG_ADS_LOADED lets the next dispatchDraw load
         * again.
         */
        private void clearAds() {
            aViewAdTop.removeAllViews();
            aViewAdTop.setTag(null);
            aViewAdTop.setVisibility(View.GONE);
            aViewAdBottom.removeAllViews();
            aViewAdBottom.setTag(null);
            aViewAdBottom.setVisibility(View.GONE);
            aViewAdBottom2.removeAllViews();
            aViewAdBottom2.setTag(null);
            aViewAdBottom2.setVisibility(View.GONE);
            if (taboolaMultiViewHeader != null) {
                taboolaMultiViewHeader.setVisibility(View.GONE);
            }
            aFlags &= ~PFLAG_ADS_LOADED;
        }

        /**
         * Decides whether ads show and fills the empty slots. If nothing is loaded yet and there
         * is a subscription, a placeholder or non-flatrate broadcast, or no broadcast at all, the
         * slots are cleared. The first two cases also set the loaded flag and turn drawing off. A
         * missing broadcast leaves the flag clear, so a later draw tries again. For real content,
         * each slot with a null tag gets a new ad, and filled slots get fresh extra data.
         */
        private void updateAds(boolean pRequestLayout) {
            boolean adsLoaded = (aFlags & PFLAG_ADS_LOADED) != 0;
            final BroadcastNG broadcastNG = getBroadcast();
            final boolean isPlaceholder =  broadcastNG != null && (broadcastNG.isStreamPlaceHolder()
                    || broadcastNG.isStreamBroadcast() && !broadcastNG.isStreamInFlatrate());
            // Checked only while nothing is loaded, so a subscription found later does not remove
            // ads that are already shown.
            final boolean needRemove = !adsLoaded && Application.hasSubscription(getContext());
            if (!adsLoaded && (needRemove || broadcastNG == null || isPlaceholder)) {
                clearAds();
                if (needRemove || isPlaceholder) {
                    aFlags |= PFLAG_ADS_LOADED;
                    setWillNotDraw(true);
                }
            }
            else if (!isPlaceholder) {
                boolean flag = false;
                aFlags |= PFLAG_ADS_LOADED;
                setWillNotDraw(true);

                // While ads are added during a draw, requestLayout is ignored, and the block below
                // measures and lays out the page at its current size instead.
                if(pRequestLayout) aFlags |= PFLAG_SUPPRESS_REQUEST_LAYOUT;
                AdsExtraData extraData = getAdsExtraData();
                // The holder is stored as the tag to mark the slot as filled, even when createView
                // returns null and the slot stays hidden.
                if (aViewAdTop.getTag() == null) {
                    aViewAdTop.setTag(this);
                    aViewAdTop.setVisibility(View.VISIBLE);
                    final View view = AdsFactory.createView(getContext(), 0, aAdsViewType, null, extraData);
                    if (view != null)
                        aViewAdTop.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    else
                        aViewAdTop.setVisibility(View.GONE);
                    flag = true;
                }
                else if (aViewAdTop.getChildCount() > 0) {
                    final View view = aViewAdTop.getChildAt(0);
                    Utils.setExtraData(view, extraData);
                }

                if (aViewAdBottom.getTag() == null) {
                    aViewAdBottom.setTag(this);
                    aViewAdBottom.setVisibility(View.VISIBLE);
                    // Slot 0 gets the full view type; the two bottom slots get it with bits
                    // 0x30000 cleared.
                    final View view = AdsFactory.createView(getContext(), 1, aAdsViewType &~ 0x30000, null, extraData);
                    if (view != null)
                        aViewAdBottom.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    else
                        aViewAdBottom.setVisibility(View.GONE);
                    flag = true;
                }
                else if (aViewAdBottom.getChildCount() > 0) {
                    final View view = aViewAdBottom.getChildAt(0);
                    Utils.setExtraData(view, extraData);
                }

                if (aViewAdBottom2.getTag() == null) {
                    aViewAdBottom2.setTag(this);
                    aViewAdBottom2.setVisibility(View.VISIBLE);
                    final View view = AdsFactory.createView(getContext(), 2, aAdsViewType &~ 0x30000, null, extraData);
                    if (view != null) {
                        aViewAdBottom2.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The header above the third slot shows only when that slot got an ad
                        // view.
                        if (taboolaMultiViewHeader != null) {
                            taboolaMultiViewHeader.setVisibility(View.VISIBLE);
                        }
                    } else {
                        aViewAdBottom2.setVisibility(View.GONE);
                        if (taboolaMultiViewHeader != null) {
                            taboolaMultiViewHeader.setVisibility(View.GONE);
                        }
                    }
                    flag = true;
                }
                else if (aViewAdBottom2.getChildCount() > 0) {
                    final View view = aViewAdBottom2.getChildAt(0);
                    Utils.setExtraData(view, extraData);
                }

                // Only when some slot was newly filled: with pRequestLayout, the children are
                // measured with exact specs at the current size and laid out; in every case
                // AdsFactory.regenerate is then called.
                if(flag) {
                    if(pRequestLayout) {
                        measureChildren(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY));
                        onLayout(false, 0,0, getWidth(), getHeight());
                    }

                    AdsFactory.regenerate();
                }
                if(pRequestLayout) aFlags &= ~PFLAG_SUPPRESS_REQUEST_LAYOUT;
            }
        }

        /**
         * Builds ad targeting as flat lists in which each key is followed by its value. The
         * default list always starts with the page keyword. With bcInfo it gains a URL keyword
         * built from the broadcast id, and with loaded data the genre and categories. Title and
         * channel name go into two separate lists, and isMatchTitleWWA marks a title match against
         * the configured titles.
         */
        private AdsExtraData getAdsExtraData() {
            final List<String> keywords = new ArrayList<String>();
            keywords.add("page");
            keywords.add(aAdsViewPage);

            boolean isMatchTitleWWA = false;
            final List<String> keywordsWWA = new ArrayList<String>();
            final List<String> keywordsGAM = new ArrayList<String>();
            String taboolaPageUrl = null;
            if (bcInfo != null) {
                keywords.add("klackurl");
                keywords.add("https://m.klack.de/bc" + bcInfo.broadcastId);

                // The page URL is a fixed prefix followed by the broadcast id, and stays null
                // without bcInfo.
                taboolaPageUrl = "https://www.klack.de/tv-programm/fernsehsendung/"+bcInfo.broadcastId;

                final BroadcastNG broadcast = aData != null ? aData.broadcast : null;
                if (broadcast != null) {
                    // Spaces become underscores in genre and category values; for example,
                    // "Science Fiction" is sent as "Science_Fiction".
                    String text = broadcast.genre;
                    if (text != null) {
                        keywords.add("genre");
                        keywords.add(text.replace(' ', '_'));
                    }

                    // The category joins the singular clean names of the filtered genre ids with
                    // commas, skipping unknown ids and empty names; no category pair is added when
                    // no name remains.
                    int[] genres = broadcast.getGenreFiltered();
                    if (genres.length > 0) {
                        StringBuilder sb = null;
                        for (int genre : genres) {
                            Genre genreObj = AbstractSession.getGenreById(genre);
                            if (genreObj == null)
                                continue;

                            String genreName = genreObj.getSingularNameClean();
                            if (genreName != null && genreName.length() > 0) {
                                if (sb == null)
                                    sb = new StringBuilder(genreName);
                                else
                                    sb.append(",").append(genreName);
                            }
                        }

                        if (sb != null) {
                            keywords.add("category");
                            keywords.add(sb.toString().replace(' ', '_'));
                        }
                    }

                    String title = broadcast.getCleanTitle();
                    if (!TextUtils.isEmpty(title)) {
                        keywordsWWA.add("keyword");
                        keywordsWWA.add(title);
                        keywordsGAM.add("keyword");
                        keywordsGAM.add(title);

                        // Check if the title matches the title of one of the magenta programs
                        for(String magentaTitle: ((AppConfig) AppConfig.getInstance()).getProgramTitlesMagenta()) {
                            // Matches when the configured list contains "all programs" or the
                            // title starts with a configured title. Both sides are lower-cased
                            // with Locale.ENGLISH, so the result does not depend on the device
                            // locale.
                            if(magentaTitle.equalsIgnoreCase("all programs") || title.toLowerCase(Locale.ENGLISH).startsWith(magentaTitle.toLowerCase(Locale.ENGLISH))) {
                                isMatchTitleWWA = true;
                                break;
                            }
                        }
                    }

                    Channel channel = AbstractSession.getChannelById(broadcast.channelId);
                    String pgname = (channel != null ? channel.getNameClean() : null);
                    if (!TextUtils.isEmpty(pgname)) {
                        keywordsWWA.add("pgname");
                        keywordsWWA.add(pgname);
                        keywordsGAM.add("pgname");
                        keywordsGAM.add(pgname);
                    }
                }
            }

            AdsExtraData.Companion.Settings settings = AdHelper.getAdsExtraDataSettings();
            settings.setKeywordsDefault(keywords);
            settings.setViewType(aAdsViewType);
            settings.setMatchTitleWWA(isMatchTitleWWA);
            settings.setNeedMatchingTitle(true);
            settings.setKeywordsWWA(keywordsWWA);
            settings.setKeywordsGAM(keywordsGAM);
            settings.setTaboolaPageUrl(taboolaPageUrl);

            return new AdsExtraData(settings);
        }

        @Override
        protected void onConfigurationChanged(Configuration pConfig) {
            super.onConfigurationChanged(pConfig);
            arrange(pConfig.orientation);
        }
        /**
         * Re-runs arrange after every global layout, because the portrait height depends on the
         * container's measured width, which is 0 before the first layout.
         */
        private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = () -> arrange(getContext().getResources().getConfiguration().orientation);

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();

            getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            arrange(getContext().getResources().getConfiguration().orientation);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            clearAds();

            if(aImageTarget != null) {
                aImageTarget.revoke();
                aImageTarget = null;
            }

            if(aImageTargetChannel != null) {
                aImageTargetChannel.revoke();
                aImageTargetChannel = null;
            }

            setWillNotDraw(false);
        }

        /**
         * Sizes the media area and trailer for the orientation. In landscape the height is
         * 220.75dp and the trailer width is 1.78 times it; density 2 gives height 441 and width
         * (int)(441 × 1.78) = 784. In portrait the height is the container width / 1.78, so 1080
         * gives 606, and the trailer width is 0. Layout params are set again only when a value
         * changed, so an unchanged size requests no new layout.
         */
        private void arrange(final int pOrientation) {
            final ViewGroup.LayoutParams mediaParams = mediaContainer.getLayoutParams();
            final int old = mediaParams.height;
            int trailerWidth = 0;

            final ViewGroup.LayoutParams trailerParams = aViewTrailer.getLayoutParams();

            if (pOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                trailerWidth = (int) (220.75f * getResources().getDisplayMetrics().density);
                mediaParams.height = trailerWidth;
                aViewImage.setAdjustViewBounds(true);
                trailerWidth *= 1.78f;
            } else {
                mediaParams.height = (int) (mediaContainer.getWidth() / 1.78f);
                aViewImage.setAdjustViewBounds(false);
                trailerWidth = 0;
            }
            if(mediaParams.height != old) {
                mediaContainer.setLayoutParams(mediaParams);
            }

            if(trailerParams.width != trailerWidth) {
                trailerParams.width = trailerWidth;
                aViewTrailer.setLayoutParams(trailerParams);
            }
        }

        @Override
        public void scrollTo(int x, int y) {
            final View vg = findViewById(de.gong.base.R.id.container);
            if(vg != null) vg.scrollTo(x, y);
        }

        /**
         * Both broadcast lists share one listener; the adapter passes its own listener when it
         * creates a holder.
         */
        public void setOnBroadcastClickListener(final OnBroadcastClickListener pOnBroadcastClickListener) {
            aViewRebroadcasts.setOnBroadcastClickListener(pOnBroadcastClickListener);
            aViewMoreEpisodes.setOnBroadcastClickListener(pOnBroadcastClickListener);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if((aFlags & PFLAG_ADS_LOADED) == 0) {
                updateAds(true);
            }

            super.dispatchDraw(canvas);
        }

        @Override
        public void requestLayout() {
            if((aFlags & PFLAG_SUPPRESS_REQUEST_LAYOUT) == 0) {
                super.requestLayout();
            }
        }

        @Override
        protected void pause() {
            super.pause();
            if(aViewTrailer != null)
                aViewTrailer.pausePlay();
        }

        @Override
        protected boolean onBackPressed() {
            if(aViewTrailer != null && aViewTrailer.hideCustomView())
                return true;
            return super.onBackPressed();
        }

        @Override
        public void saveState(SparseArray<Parcelable> pSparseArray) {
            if(aWindowAttached && !aDataLoading) {
                final SavedState savedState = new SavedState();
                savedState.scrollY = getScrollTargetScrollY();
                pSparseArray.put(de.gong.base.R.id.save_data_detail_holder, savedState);
            }

            if(aRecyclerViewStreamSeasonsAndEpisodes != null) {
                final SeasonsAndEpisodesRecyclerAdapter adapter = (SeasonsAndEpisodesRecyclerAdapter) aRecyclerViewStreamSeasonsAndEpisodes.getAdapter();
                if(adapter != null) {
                    adapter.saveState(pSparseArray);
                }
            }
        }

        @Override
        public void restoreState(SparseArray<Parcelable> pSparseArray) {
            if(aRecyclerViewStreamSeasonsAndEpisodes != null) {
                final SeasonsAndEpisodesRecyclerAdapter adapter = (SeasonsAndEpisodesRecyclerAdapter) aRecyclerViewStreamSeasonsAndEpisodes.getAdapter();
                if(adapter != null) {
                    adapter.restoreState(pSparseArray);
                }
            }

            final Object parcelable = pSparseArray.get(de.gong.base.R.id.save_data_detail_holder);
            if(parcelable instanceof  SavedState)
                setScrollY(((SavedState)parcelable).scrollY);
        }

        /**
         * @param pTrailerWebView the trailer view
         * @param pNativeVideoControls true if Android's native video controls are visible
         */
        @Override
        public void onControlStateChanged(TrailerWebView pTrailerWebView, boolean pNativeVideoControls) {
            // Share, gallery and time progress show only while native video controls are visible;
            // the gallery also needs flag bit 0x10000, as in refresh.
            if(aViewShare != null)
                aViewShare.setVisibility(pNativeVideoControls ? View.VISIBLE : View.GONE);
            if(aViewGallery != null) {
                if(pNativeVideoControls) {
                    BroadcastNG broadcastNG = getBroadcast();
                    aViewGallery.setVisibility(broadcastNG != null && (broadcastNG.flags & 0x10000)  != 0 ? View.VISIBLE : View.GONE);
                } else aViewGallery.setVisibility(View.GONE);
            }

            if(aViewTimeProgress != null)
                aViewTimeProgress.setVisibility(pNativeVideoControls ? View.VISIBLE : View.GONE);
        }

        /**
         * Builds a search URL from the URL-encoded title. For one fixed title, matched
         * case-insensitively, an encoded ": " and the encoded episode title follow it. The link
         * opens only when the context is an AbstractEPGActivity.
         */
        private void onWikiClicked(BroadcastNG pBroadcast) {
            if(pBroadcast == null)
                return;


            String baseUrl = "http://de.wikipedia.org/wiki?search=";
            String title = Helper.UrlEncode(pBroadcast.title);
            String subtitle = ("Tatort".equalsIgnoreCase(pBroadcast.title)) ? Helper.UrlEncode(pBroadcast.episodeTitle) : null;
            String url = baseUrl + title + (!TextUtils.isEmpty(subtitle) ? Helper.UrlEncode(": ") + subtitle : "");

            if (getContext() instanceof AbstractEPGActivity)
                ((AbstractEPGActivity) getContext()).openLinkExternal(url);
        }

        /**
         * Opens imdbLink unchanged; refresh installs this handler only when the link is non-empty.
         */
        private void onImdbClicked(BroadcastNG pBroadcast) {
            if(pBroadcast == null)
                return;

            final String imdbLink = pBroadcast.imdbLink;

            if (getContext() instanceof AbstractEPGActivity)
                ((AbstractEPGActivity) getContext()).openLinkExternal(imdbLink);
        }

        /**
         * Appends fixed tracking parameters after a "#" to the WSE link and opens it externally;
         * an empty link does nothing.
         */
        private void onWSEClicked(BroadcastNG pBroadcast) {
            if(pBroadcast == null || TextUtils.isEmpty(pBroadcast.streamWSELink))
                return;

            String url = pBroadcast.streamWSELink + "#utm_source=klack&utm_medium=app&utm_campaign=detailspage";

            if (getContext() instanceof AbstractEPGActivity)
                ((AbstractEPGActivity) getContext()).openLinkExternal(url);
        }
    }
    /**
     * Ad view type given at construction; each holder copies it in its constructor.
     */
    private int aAdsViewType;

    /**
     * Every page uses the trailer detail layout; pData lists the broadcasts for the pages.
     */
    public ProgramDetailsAdapter(final int pAdsViewType, ShortBroadcastInfo... pData) {
        super(R.layout.fragment_program_detail_item_trailer, pData);
        aAdsViewType = pAdsViewType;
    }

    @Override
    public void onTop(int position, View view) {
        super.onTop(position, view);

        ProgramDetailHolder holder = getDetailHolder(view, false);
        if(holder != null)
            holder.onTop();
    }

    @Override
    public void onOut(int position, View view) {
        ProgramDetailHolder holder = getDetailHolder(view, false);
        if(holder != null)
            holder.onOut();
    }

    @Override
    public ProgramDetailHolder getDetailHolder(View pView, boolean pCreate) {
        if(pView == null)
            return null;

        if(pView instanceof ProgramDetailHolder)
            return (ProgramDetailHolder) pView;
        else if(!pCreate)
            return null;

        final ProgramDetailHolder holder = new ProgramDetailHolder(this, pView);
        holder.setOnBroadcastClickListener(aOnBroadcastClickListener);
        return holder;
    }

    private OnBroadcastClickListener aOnBroadcastClickListener;

    public void setOnBroadcastClickListener(final OnBroadcastClickListener pOnBroadcastClickListener) {
        aOnBroadcastClickListener = pOnBroadcastClickListener;
    }
}

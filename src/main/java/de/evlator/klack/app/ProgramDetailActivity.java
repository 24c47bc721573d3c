/*
 * Shows swipeable broadcast details, opened through an Intent that carries an optional selected
 * broadcast, the grid data with its row positions and channel ids, and a flat flag. startActivity
 * writes these extras; onRefreshData reads them back while aData is null, overrides row positions
 * for streaming channels, and passes everything to setData. When the selection changes,
 * bumpPosition sets the titles, and updateCurrentPosition logs a page view and writes the item
 * back into the Intent. showMultiStreamDialog offers a stream chooser for one broadcast.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentManager;

import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.broadcast.StreamInfo;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.klack.model.ProgramDetailsAdapter;
import de.evlator.text.style.ColorSpan;

import evlator.klack.phone.R;

/**
 * Displays the program details screen.
 */
public class ProgramDetailActivity extends AbstractDetailActivity {

	/**
	 * Each extra is added only when its value is non-null, so the reader must treat every key as
	 * optional.
	 */
	public static void startActivity(Context aContext, ShortBroadcastInfo aInfo, BroadcastDataNG aData, boolean aFlatMode) {

		final Intent sIntent = createIntent(aContext, ProgramDetailActivity.class);

		if (null != aInfo) {

			sIntent.putExtra("shortInfo", aInfo);
		}

		if (null != aData) {

			// The data goes in a nested Bundle so that onRefreshData can set the class loader on
			// that Bundle before unparceling it.
			final Bundle sExtra = new Bundle();

			sExtra.putParcelable("d", aData);

			sIntent.putExtra("broadcastData", sExtra);

			final int[] sPositions = aData.rowPositions, sChannels = aData.rowChannelIds;

			// Positions and channel ids are sent only as a pair, because onRefreshData matches
			// them by index.
			if (null != sPositions && null != sChannels) {

				sIntent.putExtra("poses", sPositions);

				sIntent.putExtra("channels", sChannels);
			}
		}

		// The flag is written only when true, and the reader defaults to false, so a missing key
		// means not flat.
		if (aFlatMode) {

			sIntent.putExtra("flat", true);
		}

		aContext.startActivity(sIntent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setupLayout() {

		setupLayout(R.layout.navigation_top_details, R.layout.fragment_program_detail);

		setNavigationItemSelected(getCurrentKlackView(), true, true);

		super.setupLayout();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ProgramDetailsAdapter createDetailsAdapter(ShortBroadcastInfo... aInfos) {

		// display flags of the adapter
		final ProgramDetailsAdapter sRet = new ProgramDetailsAdapter(131080 | AdsFactory.VIEW_TYPE_DETAILS, aInfos);

		sRet.setOnBroadcastClickListener(new OnBroadcastClickListener() {

			@Override
			public boolean onBroadcastClicked(long aId, final BroadcastDataNG aData, View aView) {

				// Tapping a related broadcast opens a new detail screen for that id with the same
				// grid data, never in flat mode, and consumes the tap.
				startActivity(ProgramDetailActivity.this, ShortBroadcastInfo.buildFrom(aId, 0, false), aData, false);

				return true;
			}

			@Override
			public boolean onBroadcastLongClicked(long aId, BroadcastDataNG aData, View aView) {

				// Long taps are left unhandled.
				return false;
			}
		});

		return sRet;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRefreshData() {

		// Data is loaded from the Intent only while none is set, so later refreshes don't replace
		// it.
		if (null == aData) {

			final Bundle sExtra = getIntent().getBundleExtra("broadcastData");

			BroadcastDataNG sData = null;

			if (null != sExtra) {

				sExtra.setClassLoader(BroadcastDataNG.class.getClassLoader());

				sData = (BroadcastDataNG) sExtra.getParcelable("d");
			}

			if (null != sData) {

				final int[] sPositions = getIntent().getIntArrayExtra("poses"), sChannels = getIntent().getIntArrayExtra("channels");

				// Only streaming channels get their position replaced, and only the first row with
				// that channel id. For example, with channels {5, 7}, poses {3, 0}, only 7
				// streaming and 7 at row 2, rowPositions[2] becomes 0.
				if (null != sPositions && null != sChannels && sChannels.length == sPositions.length) {

					for (int i = 0; i < sPositions.length; i++) {

						final Channel sChannel = AbstractSession.getChannelById(sChannels[i]);

						if (null == sChannel || !sChannel.isStreaming) {

							continue;
						}

						for (int j = 0; j < sData.rowChannelIds.length; j++) {

							if (sData.rowChannelIds[j] == sChannel.mId && sData.rowPositions.length > j) {

								sData.rowPositions[j] = sPositions[i];

								break;
							}
						}
					}
				}
			}

			ShortBroadcastInfo sActive = null;

			if (getIntent().hasExtra("shortInfo")) {

				// The class loader must be set before the parcelable can be read.
				getIntent().setExtrasClassLoader(ShortBroadcastInfo.class.getClassLoader());

				sActive = (ShortBroadcastInfo) getIntent().getParcelableExtra("shortInfo");
			}

			setData(sActive, sData, getIntent().getBooleanExtra("flat", false));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCurrentPosition(int aPos, long aItemId) {

		// Long.MIN_VALUE marks that no item is selected, so nothing is tracked or stored.
		if (Long.MIN_VALUE != aItemId) {

			trackPageView("Details/" + aItemId, null);

			if (null != aAdapter) {

				final ShortBroadcastInfo sInfo = aAdapter.getItemById(aItemId);

				if (null != sInfo) {

					final Intent sIntent = getIntent();

					if (null != sIntent) {

						// The viewed item replaces the start item in the Intent, so a later load
						// from the Intent begins at it.
						sIntent.putExtra("shortInfo", sInfo);

						setIntent(sIntent);
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void bumpPosition(AdapterView<?> aView) {

		final long sId = aView.getSelectedItemId();

		if (Long.MIN_VALUE != sId) {

			final BroadcastNG sItem = BroadcastFactoryNG.findBroadcastFast(sId);

			if (null != sItem) {

				final Channel sChannel = AbstractSession.getChannelById(sItem.channelId);

				// stream broadcast: channel name and label instead of time
				if (sItem.isStreamBroadcast()) {

					if (null != sChannel) {

						setPrimaryTitle(sChannel.getNameClean());

						if (!TextUtils.isEmpty(sChannel.label)) {

							final SpannableStringBuilder sBrand = new SpannableStringBuilder(sChannel.label);

							// The whole label is tinted with one fixed ARGB colour; an empty label
							// clears the secondary title.
							sBrand.setSpan(new ColorSpan(0xffd20059), 0, sBrand.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

							setSecondaryTitle(sBrand);

						} else {

							setSecondaryTitle(null);
						}

					} else {

						setPrimaryTitle(null);

						setSecondaryTitle(null);
					}

				} else {

					// Other broadcasts show their start time, formatted relative to now, with the
					// channel name below it.
					setPrimaryTitle(formatDateTime(sItem.time, Time.Now));

					if (null != sChannel) {

						setSecondaryTitle(sChannel.getNameClean());

					} else {

						setSecondaryTitle(null);
					}
				}

			} else {

				setPrimaryTitle(null);

				setSecondaryTitle(null);
			}

		} else {

			setPrimaryTitle(null);

			setSecondaryTitle(null);
		}

		// Titles are set first, then the base class runs, then the selection is recorded with the
		// same id.
		super.bumpPosition(aView);

		updateCurrentPosition(aView.getSelectedItemPosition(), sId);
	}

	public void showMultiStreamDialog(BroadcastNG aBroadcast) {

		final FragmentManager sManager = getSupportFragmentManager();

		// No dialog is shown after the state is saved, because a fragment transaction then throws,
		// and none while one is already showing.
		if (null != sManager && !sManager.isStateSaved() && !MultiStreamChooseDialogFragment.hasInstance(sManager)) {

			final StreamInfo[] sInfos = aBroadcast.getStreamInfos();

			// A broadcast with no stream infos opens no dialog.
			if (null != sInfos && sInfos.length > 0) {

				final MultiStreamChooseDialogFragment sDlg = MultiStreamChooseDialogFragment.newInstance(sInfos, aBroadcast.channelId);

				sDlg.show(sManager, "MultiStreamChooseDialogFragment");
			}
		}
	}
}

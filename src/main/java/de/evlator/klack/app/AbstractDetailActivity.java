/*
 * Pages through a list of broadcasts in an AdapterView pager and keeps the TV planner button and
 * the remember drawer in step with the selected page. Subclasses supply data through setData,
 * usually from onRefreshData, and onRefresh turns that BroadcastDataNG into index-aligned
 * ShortBroadcastInfo items for the adapter made by createDetailsAdapter. Data listener callbacks
 * lead back to onRefresh through doRefresh. Page selection runs onDetailPageSelected and then
 * bumpPosition. The selected page's state is stored in aSavedData2 during onStop or
 * onSaveInstanceState, and is given back to the holder once the same item loads again.
 */
package de.evlator.klack.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.app.RememberProgressActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.DrawerView;
import de.evlator.klack.model.AbstractDetailsAdapter;
import de.evlator.klack.model.RememberTypeAdapter;
import de.evlator.ui.ViewPagerV;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Arrays;

import evlator.klack.phone.R;

/**
 * Base class for Detail Screens.
 */
public abstract class AbstractDetailActivity extends AbstractActivity implements IBroadcastDataNGListener {

	/**
	 * Intent extra keys. Here only EXTRA_DETAILS_ID is written, in onDetailPageSelected, so the
	 * intent follows the page that is currently shown.
	 */
	static final String EXTRA_DETAILS_STARTTIME = "startTime";
	static final String EXTRA_DETAILS_ID = "id";
	static final String EXTRA_DETAILS_URL = "url";

	/**
	 * The broadcast that should be shown. setData sets it, each page selection replaces it, and
	 * onRefresh puts it at index 0 when the data does not contain it.
	 */
	private ShortBroadcastInfo aBCInfo;
	protected BroadcastDataNG aData;
	/**
	 * Passed unchanged to getBroadcastIds and getChannelIds, so both arrays are read in the same
	 * mode.
	 */
	private boolean aDataFlat;
	/**
	 * True while aData may hold items the adapter has not taken in yet. onRefresh rebuilds the
	 * items only while this is set.
	 */
	private boolean aDataNew;
	/**
	 * Created lazily in onRefresh and set to null in onStop, so each start cycle gets a fresh
	 * adapter.
	 */
	protected AbstractDetailsAdapter aAdapter;
	/**
	 * The three remember drawer fields are set together in onPostCreate, and only when the drawer
	 * layout contains an AdapterView; otherwise all of them stay null.
	 */
	private DrawerView aRememberDrawerView;
	private AdapterView aRememberAdapterView;
	/**
	 * The pager found in setupLayout; stays null when R.id.viewPager is not an AdapterView.
	 */
	private AdapterView aAdapterView;
	private RememberTypeAdapter aRememberAdapter;
	/**
	 * Registered as a field initializer because AndroidX requires registerForActivityResult before
	 * the activity is started. On grant, the exact alarm permission is checked; the click that
	 * triggered the request was already handled.
	 */
	private ActivityResultLauncher<String> requestPermissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
				if (isGranted) {
					AbstractKlackActivity.checkScheduleExactAlarmPermission();
				}
			});

	@Override
	protected void setupLayout() {
		super.setupLayout();
		// Only an AdapterView pager gets the selection listener; if it is missing, the methods
		// that check aAdapterView skip their pager work.
		View viewPager = findViewById(R.id.viewPager);
		if (viewPager instanceof AdapterView) {
			aAdapterView = (AdapterView) viewPager;
			aAdapterView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

					// Pending saved state is dropped unless it describes the newly selected item
					// by broadcast id, channel and streaming flag, so setScrollYIfNeeded never
					// restores one item's state into another.
					if (aSavedData2 != null && AbstractDetailActivity.this.aAdapter != null) {
						final Parcelable parcelable = aSavedData2.get(de.gong.base.R.id.save_data_detail_activity);
						// make sure it is right for this item
						final ShortBroadcastInfo item = AbstractDetailActivity.this.aAdapter.getItemById(id);
						if (parcelable instanceof SavedState && item != null) {
							final SavedState test = (SavedState) parcelable;
							if (test.broadcastId != item.broadcastId || test.isStream != item.isStreaming || test.channelId != item.channelId) {
								aSavedData2 = null;
							}
						} else {
							aSavedData2 = null;
						}
					}


					// The item is looked up by position here, while the saved state check above
					// looks it up by row id.
					if (AbstractDetailActivity.this.aAdapter != null) {
						final ShortBroadcastInfo item = AbstractDetailActivity.this.aAdapter.getItem(position);
						onDetailPageSelected(adapterView, view, position, item);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					// Position -1 and a null item mean nothing is selected, so
					// onDetailPageSelected skips the onTop step.
					onDetailPageSelected(adapterView, null, -1, null);
				}
			});
		}

		// The planner button is optional in the layout; its handler is onTVPlanerClicked.
		View plan = findViewById(R.id.navigation_button_tvplaner);
		if (plan != null) {
			plan.setOnClickListener(this::onTVPlanerClicked);
		}


	}

	/**
	 * Rebinding to identical input returns early, so the listener is not added twice and aDataNew
	 * is not reset. Otherwise the listener moves from the old data to the new data. The items are
	 * built later, by onRefresh, and not here.
	 */
	protected void setData(ShortBroadcastInfo pInfo, BroadcastDataNG pData, boolean pFlat) {
		if (aData == pData && ShortBroadcastInfo.equals(aBCInfo, pInfo) && aDataFlat == pFlat) {
			return;
		}

		if (aData != null) {
			aData.removeListener(this);
		}

		aBCInfo = pInfo;
		aData = pData;
		aDataFlat = pFlat;

		if (aData != null) {
			aData.addListener(this);
			aDataNew = true;
		} else {
			aDataNew = false;
		}
	}


	/**
	 * Receives the full item list from onRefresh, or only aBCInfo when no data is bound.
	 */
	protected abstract AbstractDetailsAdapter createDetailsAdapter(ShortBroadcastInfo... pInfos);

	/**
	 * Called first in onRefresh, before the base refresh and before items are built, so a subclass
	 * can call setData here.
	 */
	protected abstract void onRefreshData();

	/**
	 * Hook called at the end of bumpPosition with the selected position and row id; the default
	 * does nothing.
	 */
	protected void updateCurrentPosition(int position, long id) {

	}


	/**
	 * Records the selected broadcast in aBCInfo and in the intent, brings its page to the front
	 * with onTop, calls onOut for the neighbouring child views, then updates the controls.
	 */
	protected void onDetailPageSelected(AdapterView<?> adapterView, View view, int position, ShortBroadcastInfo info) {

		final Adapter adapter = adapterView.getAdapter();

		if (position != -1 && info != null) {
			aBCInfo = info;
			getIntent().putExtra(EXTRA_DETAILS_ID, info.broadcastId);

			if (adapter instanceof AbstractDetailsAdapter) {
				((AbstractDetailsAdapter) adapter).onTop(position, view);
			}
		}

		// Neighbour positions wrap around. With 5 items, position 0 gives prev 4 and next 1, and
		// position 4 gives next 0. The neighbour views are the children next to the selected view
		// in child order.
		if (adapter instanceof AbstractDetailsAdapter && adapter.getCount() > 1) {
			int prev = position - 1;
			if (prev < 0)
				prev = adapter.getCount() - 1;
			int next = position + 1;
			if (next >= adapter.getCount())
				next = 0;

			int selPosition = adapterView.indexOfChild(view);
			View prevView = adapterView.getChildAt(selPosition - 1);
			View nextView = adapterView.getChildAt(selPosition + 1);
			if (prevView != null)
				((AbstractDetailsAdapter) adapter).onOut(prev, prevView);
			if (nextView != null)
				((AbstractDetailsAdapter) adapter).onOut(next, nextView);
		}

		bumpPosition(adapterView);

	}

	/**
	 * The broadcast comes from the selected view's holder, so the planner button stays hidden
	 * until that holder has loaded its broadcast.
	 */
	protected void bumpPosition(AdapterView<?> adapterView) {
		View plan = findViewById(R.id.navigation_button_tvplaner);

		long id = adapterView.getSelectedItemId();

		BroadcastNG selBroadcast = null;

		if (id != AdapterView.INVALID_ROW_ID) {
			AbstractDetailsAdapter.AbstractDetailHolder d = aAdapter.getDetailHolder(adapterView.getSelectedView(), false);
			if (d != null) {
				selBroadcast = d.getBroadcast();
			}
		}

		if (selBroadcast != null) {
			// The button's selected state shows whether the watch list holds this id. Its image
			// level is 1 for stream broadcasts and 0 otherwise.
			boolean isRemember = WatchItemManager.hasItem(id);
			plan.setSelected(isRemember);
			if (plan instanceof ImageView) {
				if (selBroadcast.isStreamBroadcast())
					((ImageView) plan).setImageLevel(1);
				else
					((ImageView) plan).setImageLevel(0);
			}
			plan.setVisibility(View.VISIBLE);

			if (aRememberAdapter != null) {
				// The drawer list preselects the stored remember type for this id, with
				// DontRemember as the default.
				aRememberAdapterView.setSelection(aRememberAdapter.getPosition(WatchItemManager.getRememberType(this, id, RememberType.DontRemember)));

				aRememberAdapter.setBroadcastId(id);
			}
		} else {
			plan.setVisibility(View.GONE);

			if (aRememberAdapter != null) {
				// Long.MIN_VALUE means no broadcast; the observer registered in onResume checks
				// for it before changing the selection.
				aRememberAdapter.setBroadcastId(Long.MIN_VALUE);
			}
		}

		updateCurrentPosition(adapterView.getSelectedItemPosition(), id);
	}

	/**
	 * Final, so subclasses hook in through onRefreshData instead. The pager is looked up again
	 * under mainframe on each call.
	 */
	@Override
	public final void onRefresh() {

		onRefreshData();

		super.onRefresh();

		final AdapterView pAdapterView = ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), AdapterView.class);
		if (pAdapterView instanceof ViewPagerV) {
			final ViewPagerV pager = (ViewPagerV) pAdapterView;
			// The listener is replaced on each refresh; any page change pauses the adapter against
			// this pager.
			pager.setOnPageChangedListener(new ViewPagerV.OnPageChangedListener() {
				@Override
				public void onPageChanged(int selectedPage, float position, boolean trigger) {
					if (aAdapter != null)
						aAdapter.pause(pAdapterView);
				}
			});
		}

		// Data is enqueued for loading on every refresh, except when its type is 5. Type 5 is also
		// treated as complete below.
		if (aData != null && aData.type != 5) {
			BroadcastFactoryNG.enqueue(aData);
		}

		if (pAdapterView != null) {
			if (aData != null && aDataNew) {
				long[] ids = aData.getBroadcastIds(aDataFlat);
				int chIds[] = aData.getChannelIds(aDataFlat);
				// Channel ids are kept only for streaming channels and zeroed otherwise. For
				// example, chIds [3, 7] with only channel 7 streaming become [0, 7], and streaming
				// becomes [false, true].
				boolean streaming[] = new boolean[chIds.length];
				Arrays.fill(streaming, false);
				for (int i = 0; i < chIds.length; i++) {
					final Channel c = AbstractSession.getChannelById(chIds[i]);
					if (c != null && c.isStreaming) {
						streaming[i] = true;
					} else {
						chIds[i] = 0;
					}
				}
				// Stays -1 when aBCInfo is null or no matching id is found before insertion.
				int selectPos = -1;
				if (aBCInfo != null) {
					int i = 0;
					for (; i < ids.length; i++) {
						if (ids[i] == aBCInfo.broadcastId) {
							selectPos = i;
							break;
						}
					}
					// When the requested broadcast is not in the list, it is inserted at index 0.
					// All three arrays grow together so ids, chIds and streaming stay
					// index-aligned; for example ids [10, 20] with broadcast 30 become [30, 10,
					// 20]. selectPos then points at the inserted entry at index 0.
					if (i == ids.length) {
						// aBCInfo ist nicht in der Liste, also am Anfang einfügen
						ids = Helper.resizeFromRight(ids, ids.length + 1);
						ids[0] = aBCInfo.broadcastId;
						selectPos = 0;

						chIds = Helper.resizeFromRight(chIds, chIds.length + 1);
						// Same rule as the loop above: a channel id is kept only for a streaming
						// broadcast.
						chIds[0] = aBCInfo.isStreaming ? aBCInfo.channelId : 0;
						streaming = Helper.resizeFromRight(streaming, streaming.length + 1);
						streaming[0] = aBCInfo.isStreaming ? true : false;
					}
				}
				// One info per index, built from the three aligned arrays.
				ShortBroadcastInfo[] infos = new ShortBroadcastInfo[ids.length];
				for (int i = 0; i < ids.length; i++) {
					infos[i] = ShortBroadcastInfo.buildFrom(ids[i], chIds[i], streaming[i]);
				}

				// An existing adapter swaps its items and keeps its binding. A new adapter is
				// attached and gets setScrollYIfNeeded as its loading listener, which restores
				// saved state.
				if (aAdapter != null) {
					aAdapter.setItems(infos);
					pAdapterView.setSelection(selectPos);
				} else {
					aAdapter = createDetailsAdapter(infos);
					pAdapterView.setAdapter(aAdapter);
					aAdapter.setLoadingListener(this::setScrollYIfNeeded);

					if (selectPos >= 0 && ids.length > selectPos) {
						pAdapterView.setSelection(selectPos);
					}
				}


				// Once every row is done, or the type is 5, later refreshes keep the current
				// items. While loading continues, each update rebuilds them.
				if (aData.rowCount == aData.done || aData.type == 5) {
					aDataNew = false;
				}
			} else if (aBCInfo != null && aAdapter == null) {
				aAdapter = createDetailsAdapter(aBCInfo);
				pAdapterView.setAdapter(aAdapter);
			}

			bumpPosition(pAdapterView);

		}
	}

	/**
	 * Click Handler.
	 *
	 * @param pView Calendar button
	 */
	public void onCalendarClicked(View pView) {
		// Builds a calendar insert for the selected broadcast. The title is "Title - Episode
		// (Channel)", and the channel is added only when some title text exists. Times are
		// multiplied by 1000, from seconds to milliseconds.
		final AdapterView pAdapterView = ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), AdapterView.class);

		if (pAdapterView != null) {
			final AbstractDetailsAdapter.AbstractDetailHolder d = aAdapter.getDetailHolder(pAdapterView.getSelectedView(), false);
			if (d != null) {
				final BroadcastNG b = d.getBroadcast();
				if (b != null) {
					StringBuilder title = new StringBuilder();
					if (b.getCleanTitle() != null) {
						title.append(b.getCleanTitle());
					}
					if (b.episodeTitle != null) {
						if (title.length() > 0) {
							title.append(" - ");
						}
						title.append(b.episodeTitle);
					}
					if (b.channelId != -1) {
						final Channel c = AbstractSession.getChannelById(b.channelId);
						if (c != null && c.getNameClean() != null) {
							if (title.length() > 0) {
								title.append(" (");
								title.append(c.getNameClean());
								title.append(')');
							}
						}
					}
					final Intent calIntent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
							.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, b.time * 1000L)
							.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, b.timeEnd * 1000L)
							.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
							.putExtra(CalendarContract.Events.EVENT_COLOR, 0xff1a2f44);

					if (title.length() > 0) {
						calIntent.putExtra(CalendarContract.Events.TITLE, title.toString());
					}

					// Links the calendar event back to this broadcast's detail screen through
					// CUSTOM_APP_URI.
					calIntent.putExtra(CalendarContract.Events.CUSTOM_APP_URI, WatchItemManager.createDetailUri(this, b.id));
					// If no app handles the insert, the error is only logged.
					try {
						startActivity(calIntent);
					} catch (ActivityNotFoundException e) {
						Log.e(this, e);
					}
				}
			}
		}
	}

	@Override
	protected boolean closeDrawers(View pExceptView) {
		boolean flag = super.closeDrawers(pExceptView);
		// The remember drawer is closed as well, unless it is the excepted view. Closing it
		// returns true; otherwise the result of super is returned.
		if (aRememberDrawerView != null && aRememberDrawerView != pExceptView && aRememberDrawerView.isDrawerOpen()) {
			aRememberDrawerView.closeDrawer();
			return true;
		} else {
			return flag;
		}
	}

	/**
	 * Click Handler
	 *
	 * @param pView Button
	 */
	private void onTVPlanerClicked(View pView) {


		// On Android 13 and later, notification permission is requested only while the remember
		// drawer is closed. The rest of this handler still runs in the same call; the permission
		// callback only checks the exact alarm permission if permission is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& (aRememberDrawerView == null || !aRememberDrawerView.isDrawerOpen())
				&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
		} else {
			AbstractKlackActivity.checkScheduleExactAlarmPermission();
		}

		// Acts on the selected page's holder; nothing happens until that holder has a broadcast.
		if (aAdapterView != null && aAdapter != null) {
			final AbstractDetailsAdapter.AbstractDetailHolder d = aAdapter.getDetailHolder(aAdapterView.getSelectedView(), false);
			if (d != null) {
				final BroadcastNG b = d.getBroadcast();
				if (b != null) {
					// Stream broadcasts toggle directly between DontRemember and
					// RememberWithoutNotificaton. Others open the remember drawer, or fall back to
					// onBroadcastRemember when there is no drawer.
					if (b.isStreamBroadcast()) {
						WatchItemManager.setWatchItem(this, b, WatchItemManager.hasItem(b.id)
								// remove this item if it is already in the remember list
								? RememberType.DontRemember
								// otherwise add this item to the remember list
								: RememberType.RememberWithoutNotificaton);
						// update the TV planner button to show the new state
						doRefresh();
					} else if (aRememberDrawerView != null) {
						// open the remember drawer if it is closed
						if (!aRememberDrawerView.isDrawerOpen()) {
							// hideFloating also closes the remember drawer, so it must run before
							// openDrawer.
							hideFloating();
							aRememberDrawerView.openDrawer();
						}
					} else {
						onBroadcastRemember(b);
					}
				}
			}
		}
	}

	// - implemented IBroadcastDataNGListener

	@Override
	public void onBroadcastDataStart(BroadcastDataNG pData) {
		// Each data event calls doRefresh, so onRefresh runs on start, on each update, on failure
		// and when loading is done.
		doRefresh();
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG pData) {
		doRefresh();
	}

	@Override
	public void onBroadcastDataFailed(BroadcastDataNG pData, String pMessage, int pCode) {
		// stimmt pData mit unserem DataNG überein
		// und kann man ein INetworkDownActivity starten?
		if ((aData == pData) && (!NetworkDownActivity.startActivityIfDown(this))) {
			setShortMessage(TextUtils.isEmpty(pMessage) ? "Es ist ein Fehler aufgetreten" : pMessage);
		}
		doRefresh();
	}

	@Override
	public void onBroadcastDataDone(BroadcastDataNG pData) {
		doRefresh();
	}

	// /////////////////////////////////////////////////////////////////////////
	// Lebenszyklus
	// /////////////////////////////////////////////////////////////////////////

	@Override
	protected void onStart() {
		super.onStart();

		if (aData != null) {
			// Applies only to data bound before the activity starts, because onStop clears aData.
			aData.strengthen();
		}
	}

	@Override
	protected void onStop() {

		// The data is removed from the factory, unlisted and cleared. Items are rebuilt only after
		// setData binds data again.
		if (aData != null) {
			BroadcastFactoryNG.remove(aData);
			aData.removeListener(this);
			aData = null;
		}

		// When not finishing and nothing is pending, the selected item is saved: a SavedState that
		// identifies it, plus its holder's own state. setScrollYIfNeeded gives the state back when
		// the same item loads.
		if (aAdapterView != null && aAdapter != null && !isFinishing()) {
			if (aSavedData2 == null && !isFinishing()) {
				long id = aAdapterView.getSelectedItemId();
				if (id != AdapterView.INVALID_ROW_ID) {
					ShortBroadcastInfo info = aAdapter.getItemById(id);
					if (info != null && info.broadcastId == id) {
						aSavedData2 = new SparseArray<>();
						final SavedState state = new SavedState();
						state.broadcastId = id;
						state.channelId = info.channelId;
						state.isStream = info.isStreaming;
						aSavedData2.put(de.gong.base.R.id.save_data_detail_activity, state);

						AbstractDetailsAdapter.AbstractDetailHolder d = aAdapter.getDetailHolder(aAdapterView.getSelectedView(), false);
						if (d != null) {
							d.saveState(aSavedData2);
						}
					}
				}
			}
		}
		// The adapter is detached and dropped, so the next onRefresh creates a new one with
		// createDetailsAdapter.
		if (aAdapterView != null) {
			aAdapterView.setAdapter(null);
		}
		aAdapter = null;
		super.onStop();
	}

	/**
	 * Registered in onResume and unregistered in onPause, so it is active only while the activity
	 * is resumed.
	 */
	private WatchItemManager.WatchItemObserver aRememberObserver;

	@Override
	protected void onResume() {

		if (aRememberObserver == null) {
			// Keeps the drawer selection matching the stored remember type whenever the watch list
			// changes, for the broadcast id held by aRememberAdapter.
			WatchItemManager.registerObserver(aRememberObserver = () -> {
				if (aRememberAdapterView != null) {
					long id = aRememberAdapter.getBroadcastId();
					if (id != Long.MIN_VALUE) {
						aRememberAdapterView.setSelection(aRememberAdapter.getPosition(WatchItemManager.getRememberType(AbstractDetailActivity.this, id, RememberType.DontRemember)));
					}
				}
			});
		}

		if (aAdapter != null)
			aAdapter.notifyDataSetChanged();


		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (aRememberObserver != null) {
			WatchItemManager.unregisterObserver(aRememberObserver);
			aRememberObserver = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RememberType.setContext(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The drawer is wired only when it is a DrawerView that contains an AdapterView; clicks on
		// it go to onRememberTypeSelected.
		View rad = findViewById(R.id.drawer_remember);
		if (rad instanceof DrawerView) {
			AdapterView av = ViewUtil.findViewByClass(rad, AdapterView.class);
			if (av != null) {
				aRememberDrawerView = (DrawerView) rad;
				aRememberAdapterView = av;
				aRememberAdapter = new RememberTypeAdapter(this, R.layout.item_remember);
				aRememberAdapterView.setAdapter(aRememberAdapter);
				aRememberAdapterView.setOnItemClickListener((parent, view, position, id) -> onRememberTypeSelected(aRememberAdapter.getItem(position)));
			}
		}
	}

	@Override
	public void hideFloating() {
		super.hideFloating();

		// Hiding floating views closes the remember drawer too.
		if (aRememberDrawerView != null) {
			aRememberDrawerView.closeDrawer();
		}
	}

	/**
	 * With a session, RememberProgressActivity starts for result with request code 5 and the
	 * chosen type is preselected in the drawer. Without a session, the type is applied locally.
	 * The drawer is closed on both paths.
	 */
	public void onRememberTypeSelected(RememberType pRemember) {
		View v = findViewById(de.gong.base.R.id.mainframe);
		AdapterView to;

		if ((to = ViewUtil.findViewByClass(v, AdapterView.class)) != null) {
			final long id = to.getSelectedItemId();
			if (AbstractSession.getInstance().hasSession()) {
				Intent intent = null;
				if (to.getAdapter() instanceof AbstractDetailsAdapter) {
					// get broadcast info
					ShortBroadcastInfo info = ((AbstractDetailsAdapter) to.getAdapter()).getItemById(id);
					if (info != null) {
						intent = RememberProgressActivity.createIntent(this, info, pRemember);
					}
				}
				if (intent != null) {
					aRememberAdapterView.setSelection(aRememberAdapter.getPosition(pRemember));
					intent.putExtra("broadcastId", id);
					startActivityForResult(intent, 5);
				}
			} else if (id != Long.MIN_VALUE) {
				final ModificationResult r = WatchItemManager.setWatchItem(this, id, 0, pRemember);
				final Intent i = new Intent().putExtra("broadcastId", id);
				// The local result is passed on as its ordinal plus one; for example, ordinal 0
				// becomes code 1.
				onHandleRememberResult(r.ordinal() + 1, i);
				doRefresh();
			}
		}
		aRememberDrawerView.closeDrawer();
	}

	@Override
	public void onBackPressed() {

		// give adapter possibility to look if backPressed is consumed
		if (aAdapter != null) {
			// The adapter gets the first chance to consume back; a true result stops the default
			// handling.
			final AdapterView avl = ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), AdapterView.class);
			if (aAdapter.onBackPressed(avl)) {
				return;
			}
		}
		// call normal backPressed
		super.onBackPressed();
	}

	/**
	 * Identifies which item saved holder state belongs to: broadcast id, channel and streaming
	 * flag. All three must match before the state is restored.
	 */
	public static class SavedState implements Parcelable {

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
		private long broadcastId;
		private int channelId;
		private boolean isStream;

		/**
		 * Only the enclosing activity creates instances, in onStop and onSaveInstanceState.
		 */
		private SavedState() {
		}

		/**
		 * Reads in the order writeToParcel writes: a long, an int, then the flag as an int with 1
		 * for true.
		 */
		protected SavedState(Parcel in) {
			this.broadcastId = in.readLong();
			this.channelId = in.readInt();
			this.isStream = in.readInt() == 1;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(this.broadcastId);
			dest.writeInt(this.channelId);
			dest.writeInt(this.isStream ? 1 : 0);
		}
	}

	/**
	 * Bundle key under which aSavedData2 is stored.
	 */
	private static final String SAVE_ADAPTER_VIEW_STATE = "pit:detail:adapterView";
	/**
	 * Pending state for the selected item. It is used once by setScrollYIfNeeded, or dropped when
	 * the selected item does not match it.
	 */
	private SparseArray<Parcelable> aSavedData2;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (aAdapterView != null && aAdapter != null) {
			// Pending state from onStop is written unchanged; otherwise the selected item is saved
			// now. A null array is stored when nothing could be saved.
			if (aSavedData2 == null) {
				long id = aAdapterView.getSelectedItemId();
				if (id != AdapterView.INVALID_ROW_ID) {
					ShortBroadcastInfo info = aAdapter.getItemById(id);
					if (info != null) {
						aSavedData2 = new SparseArray<>();
						final SavedState state = new SavedState();
						state.broadcastId = id;
						state.channelId = info.channelId;
						state.isStream = info.isStreaming;
						aSavedData2.put(de.gong.base.R.id.save_data_detail_activity, state);

						AbstractDetailsAdapter.AbstractDetailHolder d = aAdapter.getDetailHolder(aAdapterView.getSelectedView(), false);
						if (d != null) {
							d.saveState(aSavedData2);
						}
					}
				}
			}
			outState.putSparseParcelableArray(SAVE_ADAPTER_VIEW_STATE, aSavedData2);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restored state waits here until the matching item is selected and loaded.
		aSavedData2 = savedInstanceState.getSparseParcelableArray(SAVE_ADAPTER_VIEW_STATE);
	}

	/**
	 * Loading listener for the adapter. It acts only when the loaded item is the selected one,
	 * restores the holder once, and then clears the pending state; a mismatch clears it without
	 * restoring.
	 */
	private void setScrollYIfNeeded(AbstractDetailsAdapter.AbstractDetailHolder pHolder, long pId) {
		if (aSavedData2 != null && aAdapterView != null && aAdapter != null) {
			if (aAdapterView.getSelectedItemId() == pId) {
				final Parcelable test = aSavedData2.get(de.gong.base.R.id.save_data_detail_activity);
				final ShortBroadcastInfo info = aAdapter.getItemById(pId);
				if (test instanceof SavedState && info != null) {
					final SavedState testState = (SavedState) test;
					if (testState.broadcastId != info.broadcastId || testState.channelId != info.channelId || testState.isStream != info.isStreaming) {
						// we already reset the state and return
						aSavedData2 = null;
						return;
					}
				} else {
					aSavedData2 = null;
					return;
				}
				// if we are here it is the same item
				pHolder.restoreState(aSavedData2);
				aSavedData2 = null;
			}
		}
	}

}

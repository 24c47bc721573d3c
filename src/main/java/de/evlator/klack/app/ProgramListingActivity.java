/*
 * Shows the program listing screen. Each refresh reads the intent extras genre, channel, time and
 * timeUsed and picks one of three broadcast adapters: per genre, per channel, or a program grid
 * for the current channel group. If none applies, the adapter is cleared. Adapter time callbacks
 * feed setDay or setDayTime, which cache the last shown date fields so the secondary title is
 * rewritten only on change. The aTmpClearAds flag is raised around superclass handlers and every
 * third successive drag; while it is set, a refresh refreshes the shared ads context and tracking
 * clears the last tracked view.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.evlator.gong.ads.AdsFactory;
import de.evlator.epg.model.OnEmptyListener;
import de.evlator.epg.model.listing.AbstractBroadcastRecyclerAdapter;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.AbstractImageItem;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.klack.model.CurrentChannelGroupRecyclerAdapter;
import de.evlator.klack.model.TimeStreamingRecyclerAdapter;
import de.evlator.klack.model.listing.ChannelRecyclerAdapter;
import de.evlator.klack.model.listing.GenreRecyclerAdapter;
import de.evlator.klack.model.listing.ProgramRecyclerAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.util.Helper;

import java.util.Calendar;

import evlator.klack.phone.R;

public class ProgramListingActivity extends AbstractBroadcastListingActivity
	{
	/**
	 * Starts as the subframe_no_result view; if that is a ViewStub, setEmpty replaces this
	 * reference with the inflated view the first time the list is empty.
	 */
	private View aViewEmpty;
	/**
	 * Date fields last written to the secondary title; setDay stores -1 for hour and minute to
	 * mark a date-only title, and zeros mean nothing is cached.
	 */
	private int aDateDay = 0;
	private int aDateMonth = 0;
	private int aDateToday = 0;
	private int aDateHour = 0;
	private int aDateMinute = 0;
	/**
	 * Reset to 0 on reaching 3, on any non-dragging change and in onStop.
	 */
	private int aDraggingCount = 0; // count of successive dragging changes

	/**
	 * True only for the span of a handler or drag step that should also clear ads; each setter
	 * resets it right after the wrapped call returns.
	 */
	private boolean aTmpClearAds;

	/**
	 * A single listener instance, so the same reference is attached to each new adapter in
	 * onRefresh.
	 */
	private final OnEmptyListener aOnEmptyListener = this::setEmpty;

	@Override
	protected void onCreate(final Bundle pSavedInstanceState)
		{
		super.onCreate(pSavedInstanceState);

		setNavigationItemSelected(SCREEN_TYPE_PROGRAM, true, true);
		setupLayout(R.layout.navigation_top_filter, 0);
		}

	@Override
	protected void setupLayout()
		{
		final View lButtonTime = findViewById(R.id.navigation_button_time);
		// The time button may be absent from the layout, hence the null check.
		if (lButtonTime != null) lButtonTime.setOnClickListener(this::onToggleTime);
		setMainFrame(R.layout.fragment_program);
		super.setupLayout();
		aViewEmpty = findViewById(R.id.subframe_no_result);
		setOnBroadcastClickListener(new OnBroadcastClickListener()
			{
			// Remembers the broadcast on long click; returns false when the id resolves to no
			// broadcast.
			public boolean onBroadcastLongClicked(final long pBroadcastId, final BroadcastDataNG pBroadcastData, final View pView)
				{
				final BroadcastNG lBroadcast = BroadcastFactoryNG.findBroadcastFast(pBroadcastId);

				if (lBroadcast != null)
					{
					onBroadcastRemember(lBroadcast);

					return true;
					}

				return false;
				}

			public boolean onBroadcastClicked(final long pBroadcastId, final BroadcastDataNG pBroadcastData, final View pView)
				{
				// store the current row positions of the listing in the broadcast data
				final AbstractBroadcastRecyclerAdapter lAdapter = getBroadcastAdapter();
				if (lAdapter instanceof ProgramRecyclerAdapter)
					{
					final BroadcastDataNG lData = pBroadcastData;

					if (lData != null)
						{
						boolean lChanged = false;

						// The row arrays belong to the broadcast data and are updated in place
						// with the grid's current position per channel.
						final int[] lPositions = lData.rowPositions;
						final int[] lChannelIds = lData.rowChannelIds;
						// Indices map channel id to row position and are only fetched when both
						// row arrays exist. Example: indices {7:12}, rowChannelIds [3,7],
						// rowPositions [0,0] gives rowPositions [0,12].
						final SparseIntArray lIndices = lPositions != null && lChannelIds != null ? ((ProgramRecyclerAdapter)lAdapter).getIndices() : null;

						if (lIndices != null)
							{
							for (int i = 0; i < lIndices.size(); i++)
								{
								// Each entry has its own try block, so one failing entry does not
								// stop the rest.
								try
									{
									final int lChannelId = lIndices.keyAt(i);
									final int lPosition = lIndices.valueAt(i);

									// Channel ids of 0 or less and negative positions are skipped.
									if (lChannelId > 0 && lPosition >= 0)
										{
										for (int c = 0; c < lChannelIds.length; c++)
											{
											// The length check covers a positions array shorter
											// than the channel id array; only the first matching
											// channel is updated.
											if (lChannelIds[c] == lChannelId && lPositions.length > c)
												{
												lPositions[c] = lPosition;
												lChanged = true;

												break;
												}
											}
										}
									}
								catch (final Throwable e)
									{
									e.printStackTrace();
									}
								}
							}

						if (lChanged)
							{
							// Reassigns the same array that was already modified in place.
							lData.rowPositions = lPositions;
							}
						}
					}

				// build the broadcast info, then start detail activity
				final BroadcastNG lBroadcast = BroadcastFactoryNG.findBroadcastFast(pBroadcastId);
				// An unknown broadcast or channel yields channel id 0 and a non-streaming info.
				final Channel lChannel = lBroadcast != null ? AbstractSession.getChannelById(lBroadcast.channelId) : null;
				final ShortBroadcastInfo lBroadcastInfo = ShortBroadcastInfo.buildFrom(pBroadcastId,
						lChannel != null ? lChannel.mId : 0, lChannel != null && lChannel.isStreaming);

				ProgramDetailActivity.startActivity(ProgramListingActivity.this, lBroadcastInfo, pBroadcastData, true);

				return true;
				}
			});
		aChannelGroupsAdapter = new CurrentChannelGroupRecyclerAdapter();
		aTimeAdapter = new TimeStreamingRecyclerAdapter();
		}

	@Override
	public void onRefresh()
		{
		// restore the previously selected streaming channel group
		final int lResume = AbstractApplication.getStreamChannelGroupWasSelected(this);
		final ChannelGroup lGroup = AbstractSession.getInstance().getCurrentChannelGroup(lResume);

		if (lGroup != null && lGroup.isStreaming && getIntent().getIntExtra("channel", 0) == 0)
			{
			getIntent().putExtra("channelgroup", lResume);
			}

		AbstractApplication.setStreamChannelGroupWasSelected(this, -1);

		// refresh the main data
		super.onRefresh();

		// update title and adapter
		Intent lIntent = getIntent();
		// A missing intent is replaced with an empty one so the extras below can be written.
		if (lIntent == null) setIntent(lIntent = new Intent());
		// A genre extra wins over a channel extra; with neither, the channel group branch is
		// taken.
		final AbstractImageItem lExtraItem = lIntent.hasExtra("genre") ? AbstractSession.getGenreById(lIntent.getIntExtra("genre", -1))
				: (lIntent.hasExtra("channel") ? AbstractSession.getChannelById(lIntent.getIntExtra("channel", 0)) : null);
		// Time is resolved in order: timeUsed, then time, then now rounded down to the minute.
		// Example: now 1000000 seconds gives 1000000 - 40 = 999960.
		int lTimeUsed = lIntent.getIntExtra("timeUsed", -1);
		final boolean lTimeProvided = lTimeUsed != -1;
		if (lTimeUsed == -1) lTimeUsed = lIntent.getIntExtra("time", -1);

		if (lTimeUsed == -1)
			{
			final int lNow = (int)(System.currentTimeMillis() / 1000L);

			lTimeUsed = lNow - (lNow % 60);
			}

		// Stored back so the next refresh reuses the same time instead of recomputing now.
		lIntent.putExtra("timeUsed", lTimeUsed);

		final ChannelGroup lChannelGroup = getCurrentChannelGroup();
		final AbstractBroadcastRecyclerAdapter lNullAdapter = null;
		AbstractBroadcastRecyclerAdapter lAdapter = getBroadcastAdapter();

		if (lExtraItem instanceof Genre)
			{
			final GenreRecyclerAdapter lGenreAdapter;

			// An adapter of the matching type is reused; otherwise a new one is created and its
			// time listener attached once.
			if (lAdapter instanceof GenreRecyclerAdapter)
				{
				lAdapter = (lGenreAdapter = (GenreRecyclerAdapter)lAdapter);
				}
			else
				{
				lAdapter = (lGenreAdapter = new GenreRecyclerAdapter());
				lGenreAdapter.setOnTimeChangedListener((time, dragging) -> setDay(time));
				}

			// With no current group, the genre adapter gets an empty channel array.
			lGenreAdapter.setData(lChannelGroup == null ? Helper.EMPTY_INT_ARRAY : lChannelGroup.getChannels(), lExtraItem.getId(), lTimeUsed);

			setPrimaryTitle(lExtraItem.getNameClean());
			setDay(lTimeUsed);
			}
		else if (lExtraItem instanceof Channel)
			{
			final ChannelRecyclerAdapter lChannelsAdapter;

			if (lAdapter instanceof ChannelRecyclerAdapter)
				{
				lAdapter = (lChannelsAdapter = (ChannelRecyclerAdapter)lAdapter);

				// When timeUsed was not in the intent, the reused adapter is first reset with
				// setData(0, 0) before the setData call below.
				if (!lTimeProvided) lChannelsAdapter.setData(0, 0);
				}
			else
				{
				lAdapter = (lChannelsAdapter = new ChannelRecyclerAdapter());
				lChannelsAdapter.setOnTimeChangedListener(((time, dragging) -> setDay(time)));
				}

			// Marks the time as user-chosen for the channel listing.
			getIntent().putExtra("timeHint", Time.User.ordinal());
			lChannelsAdapter.setData(lExtraItem.getId(), lTimeUsed);

			setPrimaryTitle(lExtraItem.getNameClean());
			setDay(lTimeUsed);
			}
		else if (lChannelGroup != null)
			{
			final ProgramRecyclerAdapter lProgramAdapter;

			if (lAdapter instanceof ProgramRecyclerAdapter)
				{
				lAdapter = (lProgramAdapter = (ProgramRecyclerAdapter)lAdapter);
				}
			else
				{
				lAdapter = (lProgramAdapter = new ProgramRecyclerAdapter());
				// Grid time changes update the date and time title; when the time differs from
				// timeUsed, it is stored along with the OtherDateTime hint.
				lProgramAdapter.setOnTimeChangedListener((time, dragging) ->
					{
					// update the title and the used time
					setDayTime(time);

					final int lUsedTime = getIntent().getIntExtra("timeUsed", -1);

					if (lUsedTime != time)
						{
						getIntent().putExtra("timeUsed", time);
						getIntent().putExtra("timeHint", Time.OtherDateTime.ordinal());
						}

					// every third successive dragging change refreshes with cleared ads
					boolean lTmpChanged = false;

					// Example: drags 1 and 2 only count up, and drag 3 sets aTmpClearAds and
					// zeroes the counter. If the flag was already set by an enclosing handler, the
					// counter is just zeroed and the flag is left for that handler to reset.
					if (dragging)
						{
						if (++aDraggingCount == 3)
							{
							if (aTmpClearAds)
								{
								aDraggingCount = 0;
								}
							else
								{
								lTmpChanged = true;

								aTmpClearAds = true;
								aDraggingCount = 0;
								}
							}
						}
					else
						{
						aDraggingCount = 0;
						}

					doRefresh();

					// Only the step that raised the flag lowers it again after doRefresh returns.
					if (lTmpChanged) aTmpClearAds = false;
					});
				// Index changes use the same drag counting as time changes but leave the title and
				// time extras alone.
				lProgramAdapter.setOnIndexChangedListener(((channel, index, dragging) ->
					{
					// every third successive dragging change refreshes with cleared ads
					boolean lTmpChanged = false;

					if (dragging)
						{
						if (++aDraggingCount == 3)
							{
							if (aTmpClearAds)
								{
								aDraggingCount = 0;
								}
							else
								{
								lTmpChanged = true;

								aTmpClearAds = true;
								aDraggingCount = 0;
								}
							}
						}
					else
						{
						aDraggingCount = 0;
						}

					doRefresh();

					if (lTmpChanged) aTmpClearAds = false;
					}));
				}

			lProgramAdapter.setData(lChannelGroup.getChannels(), lTimeUsed);

			if (lChannelGroup.isStreaming)
				{
				// The group name "Streaming-Anbieter" is split into a primary and secondary title;
				// any other streaming group gets its name as primary title and no secondary title.
				String lSection = lChannelGroup.getNameClean();

				if ("Streaming-Anbieter".equals(lSection))
					{
					setPrimaryTitle("Streaming");

					lSection = "Anbieter";
					}
				else
					{
					setPrimaryTitle(lSection);

					lSection = null;
					}

				setSecondaryTitle(lSection);

				// Day of month is never 0, so zeroing the cache makes the next setDay or
				// setDayTime always rewrite the title.
				aDateDay = 0;
				aDateMonth = 0;
				aDateToday = 0;
				aDateHour = 0;
				aDateMinute = 0;
				}
			else
				{
				setPrimaryTitle(lChannelGroup.getNameClean());
				setDayTime(lTimeUsed);
				}
			}
		else if (lAdapter != null)
			{
			// Reached only when there is no group and an adapter is still set; titles are cleared
			// and the adapter is dropped. If no adapter was set, nothing changes.
			setPrimaryTitle(null);
			setSecondaryTitle(null);
			lAdapter = lNullAdapter;
			}

		// On an adapter switch, the old adapter's time listener is removed so it no longer writes
		// titles, and the new one gets the empty listener. Otherwise, if the flag is set, the ads
		// context is refreshed and the drag counter reset.
		if (lAdapter != getBroadcastAdapter())
			{
			if (getBroadcastAdapter() instanceof ProgramRecyclerAdapter) ((ProgramRecyclerAdapter)getBroadcastAdapter()).setOnTimeChangedListener(null);
			if (getBroadcastAdapter() instanceof ChannelRecyclerAdapter) ((ChannelRecyclerAdapter)getBroadcastAdapter()).setOnTimeChangedListener(null);
			if (getBroadcastAdapter() instanceof GenreRecyclerAdapter) ((GenreRecyclerAdapter)getBroadcastAdapter()).setOnTimeChangedListener(null);
			if (lAdapter != null) lAdapter.setOnEmptyListener(aOnEmptyListener);
			}
		else if (aTmpClearAds)
			{
			AdsFactory.refreshSharedContext(this);

			aDraggingCount = 0;
			}

		setBroadcastAdapter(lAdapter);

		// update empty visibility
		setEmpty(lAdapter == null || lAdapter.isEmpty());

		onTrackRasters();
		}

	private void setDayTime(final int pTime)
		{
		// updates the secondary title with date and time
		final Calendar lCalendar = BroadcastFactoryNG.getLocalCalendar();

		// avoid setting the day/time on each scrolling cycle, only if changed
		lCalendar.setTimeInMillis(System.currentTimeMillis());
		// The current day of year is part of the cache key, so the title is rewritten when today
		// changes even if pTime does not; pTime is seconds and is scaled to milliseconds.
		final int lToday = lCalendar.get(Calendar.DAY_OF_YEAR);
		lCalendar.setTimeInMillis(1000L * pTime);
		final int lDay = lCalendar.get(Calendar.DAY_OF_MONTH);
		final int lMonth = lCalendar.get(Calendar.MONTH);
		final int lHour = lCalendar.get(Calendar.HOUR_OF_DAY);
		final int lMinute = lCalendar.get(Calendar.MINUTE);

		// Skips the title update while the shown minute stays the same during scrolling.
		if (aDateDay == lDay && aDateMonth == lMonth && aDateToday == lToday && aDateHour == lHour && aDateMinute == lMinute) return;

		aDateDay = lDay;
		aDateMonth = lMonth;
		aDateToday = lToday;
		aDateHour = lHour;
		aDateMinute = lMinute;

		setSecondaryTitle(formatDateTime(pTime, null));
		}

	private void setDay(final int pTime)
		{
		// updates the secondary title with the date
		final Calendar lCalendar = BroadcastFactoryNG.getLocalCalendar();

		// avoid setting the day/time on each scrolling cycle, only if changed
		lCalendar.setTimeInMillis(System.currentTimeMillis());
		final int lToday = lCalendar.get(Calendar.DAY_OF_YEAR);
		lCalendar.setTimeInMillis(1000L * pTime);
		final int lDay = lCalendar.get(Calendar.DAY_OF_MONTH);
		final int lMonth = lCalendar.get(Calendar.MONTH);

		// Requires hour and minute to be -1, so a title first set by setDayTime is rewritten as
		// date-only even on the same day.
		if (aDateDay == lDay && aDateMonth == lMonth && aDateToday == lToday && aDateHour == -1 && aDateMinute == -1) return;

		aDateDay = lDay;
		aDateMonth = lMonth;
		aDateToday = lToday;
		aDateHour = -1;
		aDateMinute = -1;

		setSecondaryTitle(formatDate(pTime));
		}

	public void onCornerClicked(final View pButton)
		{
		// Clears the genre, channel and time filters but keeps channelgroup, so the refresh falls
		// back to the group grid at the current time.
		final Intent lIntent = getIntent();

		lIntent.removeExtra("channel");
		lIntent.removeExtra("genre");
		lIntent.removeExtra("time");
		lIntent.removeExtra("timeUsed");
		lIntent.removeExtra("timeHint");

		doRefresh();
		}

	protected void onTrackRasters()
		{
		final Intent lIntent = getIntent();

		if (aTmpClearAds) clearLastTrackCurrentView();

		// Tracking priority is genre, then channel, then channel group, then plain "Programm"; a
		// genre with id 0 is not tracked as a genre.
		Genre lGenre = lIntent.hasExtra("genre") ? Session.getInstance().getGenre(lIntent.getIntExtra("genre", -1)) : null;

		if (lGenre != null && lGenre.getId() != 0)
			{
			// Uses the id when the clean name is null.
			trackCurrentPageView("Programm/Genre/" + (lGenre.getNameClean() != null ? lGenre.getNameClean() : lGenre.getId()));

			return;
			}

		Channel lChannel = lIntent.hasExtra("channel") ? AbstractSession.getChannelById(lIntent.getIntExtra("channel", -1)) : null;

		if (lChannel != null)
			{
			trackCurrentPageView("Programm/Sender/" + (lChannel.getNameClean() != null ? lChannel.getNameClean() : lChannel.getId()));

			return;
			}

		ChannelGroup lChannelGroup = getCurrentChannelGroup();

		if (lChannelGroup != null)
			{
			// User channel groups are tracked under two fixed names, depending on whether the
			// group is ALL_USER.
			if (Session.getInstance().isCurrentUserChannelGroups())
				trackCurrentPageView(lChannelGroup == ChannelGroup.ALL_USER ? "Programm/SenderGruppe/Alle meine Sender" : "Programm/SenderGruppe/Meine Sender");
			else
				trackCurrentPageView("Programm/Sendergruppe/" + (lChannelGroup.getNameClean() != null ? lChannelGroup.getNameClean() : lChannelGroup.getId()));

			return;
			}

		trackCurrentPageView("Programm");
		}

	@Override
	protected String getCurrentTrackHint()
		{
		// The program grid adapter's string form serves as the track hint; other adapters use the
		// superclass hint.
		return getBroadcastAdapter() instanceof ProgramRecyclerAdapter ? getBroadcastAdapter().toString() : super.getCurrentTrackHint();
		}

	@Override
	protected int getCurrentKlackView()
		{
		return SCREEN_TYPE_PROGRAM;
		}

	@Override
	protected void onStop()
		{
		aDraggingCount = 0;

		super.onStop();
		}

	@Override
	public void onShowKlackView(final int pId)
		{
		// Reselecting the program screen clears every filter extra, including channelgroup,
		// scrolls the grid to the top and refreshes; other screens are handled by the superclass.
		if (pId == SCREEN_TYPE_PROGRAM)
			{
			final Intent lIntent = getIntent();
			lIntent.removeExtra("channel");
			lIntent.removeExtra("channelgroup");
			lIntent.removeExtra("time");
			lIntent.removeExtra("timeUsed");
			lIntent.removeExtra("timeHint");
			lIntent.removeExtra("genre");

			final AbstractBroadcastRecyclerAdapter lAdapter = getBroadcastAdapter();

			if (lAdapter instanceof ProgramRecyclerAdapter) ((ProgramRecyclerAdapter)lAdapter).scrollToTop();

			hideFloating();

			doRefresh();
			}
		else
			{
			super.onShowKlackView(pId);
			}
		}

	private void setEmpty(final boolean pEmpty)
		{
		if (aViewEmpty != null)
			{
			if (pEmpty)
				{
				// The stub is inflated once; its layout params are copied onto the inflated view,
				// which then replaces aViewEmpty.
				if (aViewEmpty instanceof ViewStub)
					{
					final ViewGroup.LayoutParams lParams = aViewEmpty.getLayoutParams();

					aViewEmpty = ((ViewStub)aViewEmpty).inflate();
					aViewEmpty.setLayoutParams(lParams);
					}

				aViewEmpty.setVisibility(View.VISIBLE);

				if (aViewEmpty instanceof TextView)
					{
					final TextView lText = (TextView)aViewEmpty;
					final Intent lIntent = getIntent();
					String lTextValue = null;

					// The message is chosen in order: a known genre, then a known channel, then a
					// current group, then a generic text.
					if (lIntent.hasExtra("genre") && AbstractSession.getGenreById(lIntent.getIntExtra("genre", -1)) != null)
						{
						lTextValue = "Für das Genre wurden keine passenden Sendungen in der aktuellen Senderkategorie gefunden.";
						}

					if (lTextValue == null && lIntent.hasExtra("channel") && AbstractSession.getChannelById(lIntent.getIntExtra("channel", 0)) != null)
						{
						lTextValue = "Für den Sender wurden keine passenden Sendungen gefunden.";
						}

					if (lTextValue == null && getCurrentChannelGroup() != null)
						{
						lTextValue = "Für die aktuelle Senderkategorie wurden keine passenden Sendungen gefunden.";
						}

					if (lTextValue == null) lTextValue = "Es wurden keine passenden Sendungen gefunden.";

					// update the text only if changed and relayout afterwards
					if (!TextUtils.equals(lText.getText(), lTextValue))
						{
						lText.setText(lTextValue);

						lText.post(new Runnable()
							{
							public void run()
								{
								lText.requestLayout();
								}
							});
						}
					}
				}
			else
				{
				aViewEmpty.setVisibility(View.GONE);
				}
			}
		}

	@Override
	public void onChannelGroupSelected(final int pChannelGroupId)
		{
		final AbstractBroadcastRecyclerAdapter lAdapter = getBroadcastAdapter();

		// Group changes start the grid at the top.
		if (lAdapter instanceof ProgramRecyclerAdapter) ((ProgramRecyclerAdapter)lAdapter).scrollToTop();

		// The flag covers only the superclass handling, so any refresh it triggers also clears
		// ads; the same pattern wraps the time, group mode and genre handlers below.
		aTmpClearAds = true;

		super.onChannelGroupSelected(pChannelGroupId);

		aTmpClearAds = false;
		}

	@Override
	public void onTimeSelected(final long pSelected)
		{
		aTmpClearAds = true;

		super.onTimeSelected(pSelected);

		aTmpClearAds = false;
		}

	@Override
	public void onTimeSelected(final Time pTime)
		{
		aTmpClearAds = true;

		super.onTimeSelected(pTime);

		aTmpClearAds = false;
		}

	@Override
	public void onChannelGroupModeChanged(final CompoundButton pButton, final boolean pChecked)
		{
		aTmpClearAds = true;

		super.onChannelGroupModeChanged(pButton, pChecked);

		aTmpClearAds = false;
		}

	@Override
	protected void onGenreSelected(final int pGenreId)
		{
		aTmpClearAds = true;

		super.onGenreSelected(pGenreId);

		aTmpClearAds = false;
		}
	}

/*
 * Shows a cancelable dialog that lists every RememberType for one broadcast. The broadcast is
 * described by extras written by one of the two createIntent factories. Whether a row is enabled
 * depends on the broadcast's start time, its stream flag and whether the watch list already holds
 * it. Picking a row either starts RememberProgressActivity, when a session exists, or stores the
 * choice directly through WatchItemManager. Both paths end in handleRememberResult, which returns
 * the caller's intent as the result. A separate calendar handler builds a calendar insert intent
 * from the cached broadcast.
 */
package de.evlator.klack.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.app.AbstractDialogActivity;
import de.evlator.gong.app.RememberProgressActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.Log;

import evlator.klack.phone.R;

public class RememberSelectionActivity extends AbstractDialogActivity {

	private static final String EXTRA_ITEM_ID = "rememberSelectionItemId";
	private static final String EXTRA_ITEM_TIME = "rememberSelectionTime";
	private static final String EXTRA_ITEM_FULL = "rememberSelectionItemFull";
	private static final String EXTRA_ITEM_CHANNEL_ID = "rememberSelectionItemChannelId";
	private static final String EXTRA_ITEM_DURATION = "rememberSelectionDuration";
	private static final String EXTRA_ITEM_TITLE = "rememberSelectionItemTitle";
	private static final String EXTRA_ITEM_IS_STREAM = "rememberSelectionIsStream";
	/**
	 * Package-visible so callers can read the progress message from the result intent.
	 */
	static final String EXTRA_MESSAGE = "rememberSelectionMessage";

	private static final int REQUEST_CODE_FIRST = 0;
	private static final int REQUEST_CODE_REMEMBER = REQUEST_CODE_FIRST + 1;
	/**
	 * Equals the highest request code this activity uses.
	 */
	static final int REQUEST_CODE_LAST = REQUEST_CODE_REMEMBER;

	/**
	 * The id and the start time are always written; the start time is in seconds, since isEnabled
	 * compares it with currentTimeMillis / 1000. Channel, duration and title are added only when
	 * channelId is not -1, and the stream flag only when it is true. The channel id is narrowed to
	 * int.
	 */
	static Intent createIntent(final Context context, final BroadcastNG broadcast) {
		final Intent intent = new Intent(context, RememberSelectionActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_ITEM_ID, broadcast.id);
		intent.putExtra(EXTRA_ITEM_TIME, broadcast.time);
		if (broadcast.channelId != -1) {
			intent.putExtra(EXTRA_ITEM_FULL, true);
			intent.putExtra(EXTRA_ITEM_CHANNEL_ID, (int) broadcast.channelId);
			intent.putExtra(EXTRA_ITEM_DURATION, broadcast.getDuration());
			if (broadcast.getCleanTitle() != null) {
				intent.putExtra(EXTRA_ITEM_TITLE, broadcast.getCleanTitle());
			}
		}
		if (broadcast.isStreamBroadcast()) {
			intent.putExtra(EXTRA_ITEM_IS_STREAM, true);
		}
		return intent;
	}

	/**
	 * No start time is written here, so isEnabled reads -1 for it. Every row with remember() true
	 * is then disabled, and only the rows with remember() false stay selectable.
	 */
	static Intent createIntent(final Context context, final ShortBroadcastInfo info) {
		final Intent intent = new Intent(context, RememberSelectionActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_ITEM_ID, info.broadcastId);
		if (info.channelId != -1) {
			intent.putExtra(EXTRA_ITEM_FULL, true);
			intent.putExtra(EXTRA_ITEM_CHANNEL_ID, info.channelId);
		}
		return intent;
	}

	@Override
	protected void onCreate(final Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		setCancelable(true);

		setContentView(R.layout.popup_remembering);

		final AdapterView<ListAdapter> listView = (AdapterView<ListAdapter>) findViewById(R.id.popupdialog_listview);
		// The adapter holds RememberType.values() in declaration order, so a list position equals
		// the enum ordinal. The click listener and both setSelection calls rely on that.
		listView.setAdapter(new ArrayAdapter<RememberType>(this, R.layout.item_remember, RememberType.values()) {

			@Override
			public boolean areAllItemsEnabled() {
				// Returns false as soon as any row is disabled, so the ListView asks isEnabled for
				// each row.
				for (int i = 0, count = getCount(); i < count; i++) {
					if (!isEnabled(i)) {
						return false;
					}
				}
				return true;
			}

			@Override
			public boolean isEnabled(final int position) {
				// The extras are read again on every call; aTime is the start in epoch seconds, or
				// -1 when absent.
				final int aTime = getIntent().getIntExtra(EXTRA_ITEM_TIME, -1);
				final boolean isStream = getIntent().getBooleanExtra(EXTRA_ITEM_IS_STREAM, false);
				final long aBroadcastId = getIntent().getLongExtra(EXTRA_ITEM_ID, Long.MIN_VALUE);
				// Rows that do not remember, such as cancelling, are always enabled.
				if (RememberType.values()[position].remember()) {
					if (RememberType.values()[position].minutes() >= 0) {
						// An offset row stays enabled only while its alert moment is still ahead.
						// For example, with a start of 10000 s and 15 minutes, 10000 - 900 = 9100,
						// so the row is enabled while now is at most 9100.
						return (aTime - RememberType.values()[position].minutes() * 60) >= System
								.currentTimeMillis() / 1000;
					} else if (RememberType.values()[position].minutes() == -1 && isStream) {
						// For a stream with minutes -1, only the watch list decides: the row is
						// enabled while the broadcast is not stored yet, whatever the time.
						return !WatchItemManager.hasItem(aBroadcastId);
					} else {
						// Other negative minutes, and -1 on a broadcast that is not a stream, need
						// a broadcast that has not started yet.
						return aTime >= System.currentTimeMillis() / 1000;
					}
				}

				return true;
			}

			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);
				// Copies the enabled state to the row view so that disabled rows also look
				// disabled.
				view.setEnabled(isEnabled(position));
				return view;
			}

			// Only drop-down rows get icons and labels. Alert types get the notification icon.
			// Remember types without an alert get the stream icon or the no-notification icon,
			// with a new label and left padding. Rows that do not remember get the cancel icon.
			@Override
			public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
				final View view = super.getDropDownView(position, convertView, parent);
				final RememberType item = getItem(position);
				final boolean isStream = getIntent().getBooleanExtra(EXTRA_ITEM_IS_STREAM, false);
				if (item != null) {
					if (item.remember()) {
						if (item.alert()) {
							((TextView) view).setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.ic_remember_popup_notification, 0, 0, 0);
						} else {
							((TextView) view).setCompoundDrawablesWithIntrinsicBounds(isStream ?
											R.drawable.ic_remember_alt_remember_type_icon :
											R.drawable.ic_remember_popup_no_notification,
									0, 0, 0);
							// Padding is given in dp and scaled to pixels; for example, at density
							// 2 the 23 dp padding becomes 46 px.
							float density = view.getResources().getDisplayMetrics().density;
							if (isStream) {
								((TextView) view).setText("merken");
								view.setPadding(
										(int) (density * 24.666),
										view.getPaddingTop(),
										view.getPaddingRight(),
										view.getPaddingBottom()
								);
								((TextView) view).setCompoundDrawablePadding((int) (density * 7.66));
							} else {
								((TextView) view).setText("ohne Erinnerung");
								view.setPadding((int) (density * 23f),
										view.getPaddingTop(),
										view.getPaddingRight(),
										view.getPaddingBottom());
								((TextView) view).setCompoundDrawablePadding((int) (density * 6f));
							}
						}
					} else {
						((TextView) view).setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_remember_popup_cancel, 0, 0, 0);
					}
				}
				return view;
			}
		});
		listView.setOnItemClickListener((parent, view, position, id) -> onRememberTypeSelected(RememberType.values()[position]));
		// Preselects the stored type for this broadcast, or DontRemember when none is stored.
		listView.setSelection(WatchItemManager.getRememberType(this,
				getIntent().getLongExtra(EXTRA_ITEM_ID, -1), RememberType.DontRemember).ordinal());
	}

	public void onRememberTypeSelected(final RememberType rememberType) {
		final AdapterView<ListAdapter> listView = (AdapterView<ListAdapter>) findViewById(R.id.popupdialog_listview);
		if (listView != null) {
			listView.setSelection(rememberType.ordinal());
		}
		final Intent intent = getIntent();
		boolean isStream = intent.getBooleanExtra(EXTRA_ITEM_IS_STREAM, false);

		final long aBroadcastId = intent.getLongExtra(EXTRA_ITEM_ID, Long.MIN_VALUE);
		// The channel is 0 when the extra is missing, for example for an intent built from a
		// ShortBroadcastInfo without a channel.
		final int aChannelId = intent.getIntExtra(EXTRA_ITEM_CHANNEL_ID, 0);
		// With a session, the change goes through RememberProgressActivity and its outcome comes
		// back in onActivityResult. If no ShortBroadcastInfo can be built, the dialog closes
		// without setting a result.
		if (AbstractSession.getInstance().hasSession()) {
			final ShortBroadcastInfo info = ShortBroadcastInfo.buildFrom(aBroadcastId, aChannelId, isStream);
			final Intent progressIntent = info != null
					? RememberProgressActivity.createIntent(RememberSelectionActivity.this, info, rememberType)
					: null;
			if (progressIntent != null) {
				startActivityForResult(progressIntent, REQUEST_CODE_REMEMBER);
			} else {
				finish();
			}
		} else {
			// Without a session the choice is stored at once. The result code is the returned
			// ordinal plus 1, so it is at least 1 and never matches RESULT_CANCELED (0) or
			// RESULT_OK (-1).
			handleRememberResult(WatchItemManager.setWatchItem(RememberSelectionActivity.this,
					aBroadcastId, aChannelId, rememberType).ordinal() + 1, null);
		}
	}

	@Override
	protected void onActivityResult(final int aRequestCode, final int aResultCode, final Intent aData) {
		if (aRequestCode == REQUEST_CODE_REMEMBER) {
			handleRememberResult(aResultCode, aData);
		}
		super.onActivityResult(aRequestCode, aResultCode, aData);
	}

	private void handleRememberResult(final int aResultCode, final Intent aData) {
		// Starts from a copy of the launch intent, so the caller gets channel, duration and title
		// back. Id and time are removed.
		final Intent aResultData = new Intent(getIntent());
		aResultData.removeExtra(EXTRA_ITEM_ID);
		aResultData.removeExtra(EXTRA_ITEM_TIME);
		if (aData != null && aData.hasExtra("rememberProgressMessage")) {
			aResultData.putExtra(EXTRA_MESSAGE, aData.getStringExtra("rememberProgressMessage"));
		}
		setResult(aResultCode, aResultData);
		finish();
	}

	/**
	 * Does nothing unless the broadcast id is positive and the broadcast is found in the cache.
	 */
	public void onCalendarClicked(final View view) {

		final long broadcastId = this.getIntent().getLongExtra(EXTRA_ITEM_ID, -1);
		if (broadcastId > 0) {
			final BroadcastNG item = BroadcastFactoryNG.findBroadcastFast(broadcastId);
			if (item != null) {
				final StringBuilder sb = new StringBuilder();

				if (item.getCleanTitle() != null) {
					sb.append(item.getCleanTitle());
				}

				if (item.episodeTitle != null) {
					if (sb.length() > 0) {
						sb.append(" - ");
					}
					sb.append(item.episodeTitle);
				}

				// The channel name is appended only after existing text, giving for example "Title
				// - Episode (Channel)".
				if (item.channelId != -1) {
					final Channel aChannel = AbstractSession.getChannelById(item.channelId);
					if (aChannel != null && aChannel.getNameClean() != null) {
						if (sb.length() > 0) {
							sb.append(" (");
							sb.append(aChannel.getNameClean());
							sb.append(')');
						}
					}
				}

				// The times are stored in seconds and the calendar expects milliseconds;
				// multiplying by 1000L widens to long before the product is formed.
				final Intent intent = new Intent(Intent.ACTION_INSERT,
						CalendarContract.Events.CONTENT_URI)
						.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.time * 1000L)
						.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, item.timeEnd * 1000L)
						.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
						.putExtra(CalendarContract.Events.EVENT_COLOR, 0xFF1A2F44);
				if (sb.length() > 0) {
					intent.putExtra(CalendarContract.Events.TITLE, sb.toString());
				}
				intent.putExtra(CalendarContract.Events.CUSTOM_APP_URI,
						WatchItemManager.createDetailUri(this, item.id));

				// The dialog closes only once a calendar activity has taken the intent. If none
				// exists, the error is logged and the dialog stays open.
				try {
					startActivity(intent);
					finish();
				} catch (final ActivityNotFoundException e) {
					Log.e(this, e);
				}
			}
		}
	}

}

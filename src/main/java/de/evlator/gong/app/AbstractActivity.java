package de.evlator.gong.app;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;

/**
 * Base of the app's screens: the session, the refresh cycle (onRefresh runs on every resume and on doRefresh)
 * and the main frame the screens put their content in.
 */
public abstract class AbstractActivity extends AnalyticsActivity {

	private SessionHandler mSessionHandler;

	private boolean mRefreshing;

	private boolean mRefreshPending;

	/**
	 * Refreshes the resumed screen when the session's current groups change, as when the app data arrives.
	 */
	private final DataSetObserver mSessionObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			doRefresh();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		getSession().aCurrentChannelGroupsObservable.registerObserver(mSessionObserver);
		// Missing or outdated app data (as after a start without the server) is fetched again.
		getSessionHandler().isAppDataRefreshRequired();
		doRefresh();
	}

	@Override
	protected void onPause() {
		getSession().aCurrentChannelGroupsObservable.unregisterObserver(mSessionObserver);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The last started screen of the app has gone: the user's session with the app ends here.
		if (getApplication() instanceof AbstractApplication && ((AbstractApplication) getApplication()).isInBackground()
				&& !isChangingConfigurations()) {
			onSessionStop();
		}
	}

	/**
	 * Called when the app leaves the screen as a whole (no screen of it is started any more).
	 */
	protected void onSessionStop() {
	}

	protected AbstractSession getSession() {
		return AbstractSession.getInstance();
	}

	protected SessionHandler getSessionHandler() {
		if (mSessionHandler == null) {
			mSessionHandler = new SessionHandler(this);
		}
		return mSessionHandler;
	}

	/**
	 * Brings the screen up to date with its intent and the session. Runs on the main thread only.
	 */
	protected void onRefresh() {
	}

	/**
	 * Runs onRefresh now on the main thread. A call during a refresh does not nest: onRefresh runs once more
	 * after the current refresh.
	 */
	public void doRefresh() {
		if (getMainLooper().getThread() != Thread.currentThread()) {
			runOnUiThread(this::doRefresh);
			return;
		}
		if (isFinishing()) {
			return;
		}
		if (mRefreshing) {
			mRefreshPending = true;
			return;
		}
		do {
			mRefreshPending = false;
			mRefreshing = true;
			try {
				onRefresh();
			} finally {
				mRefreshing = false;
			}
		} while (mRefreshPending && !isFinishing());
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/**
	 * The frame that holds the screen's content views.
	 */
	protected ViewGroup getMainFrame() {
		final View view = findViewById(R.id.mainframe);
		return view instanceof ViewGroup ? (ViewGroup) view : null;
	}

	/**
	 * Replaces the content of the main frame with the inflated layout.
	 *
	 * @return the main frame, null (and nothing inflated) when the screen has none
	 */
	protected ViewGroup setMainFrame(int layoutId) {
		final ViewGroup mainFrame = getMainFrame();
		if (mainFrame != null) {
			mainFrame.removeAllViews();
			View.inflate(this, layoutId, mainFrame);
		}
		return mainFrame;
	}
}

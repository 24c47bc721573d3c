package de.evlator.gong.model.session;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.broadcast.SubBroadcastNG;
import de.evlator.json.JsonException;
import de.evlator.json.JsonReader;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the session's requests for the screens and reports through listeners on the main thread.
 */
public class SessionHandler
{
	static final String PATH_SUBSCRIBER_CHECK = "/api/subscriber/check";
	static final String PATH_SUBSCRIBER_CONFIRM = "/api/subscriber/confirm";
	static final String PATH_LOGIN = "/api/user/login";
	static final String PATH_LOGOUT = "/api/user/logout";
	static final String PATH_REGISTER = "/api/user/register";
	static final String PATH_PRESELECTION = "/api/user/preselection";
	static final String PATH_SETTINGS = "/api/user/settings";
	static final String PATH_WATCH_ITEM = "/api/user/watchitem";

	private static final String MESSAGE_FAILURE = "Es ist ein Fehler bei der Überprüfung aufgetreten";
	private static final String MESSAGE_ERROR = "Es ist ein Fehler aufgetreten.";

	static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	public interface WatchItemListener
	{
		void onWatchItemSuccess(String sessionId, ModificationResult modResult);

		void onWatchItemFailure(String errorMessage, ModificationResult modResult);
	}

	public interface SubscriberCheckListener
	{
		void onSubscriberCheckSuccess(String message);

		void onSubscriberCheckFailure(String message);
	}

	public interface SubscriberConfirmListener
	{
		void onSubscriberConfirmSuccess(String message);

		void onSubscriberConfirmFailure(String message);
	}

	/**
	 * The answer to a login, registration, logout, preselection or settings save.
	 */
	public interface RequestListener
	{
		void onRequestSuccess(String message);

		void onRequestFailure(String message);
	}

	/**
	 * Reads a JSON reply {"ok": boolean, "message": string, ...}. onReply runs on the main thread
	 * for an ok reply and may still fail it by throwing; the listener then gets a fixed text, as an
	 * ok reply's message tells of success. Any other failure reaches it with the server's message
	 * or a fixed text.
	 */
	private static class JsonTask extends HttpClientTask
	{
		private final RequestListener aListener;

		private JSONObject aReply;

		JsonTask(final RequestListener pListener)
		{
			aListener = pListener;
		}

		@Override
		public void onProcess(final InputStream pInputStream) throws IOException
		{
			try
			{
				aReply = new JsonReader(pInputStream).optJSONObject();
			}
			catch (final JsonException e)
			{
				setErrorState(HttpClientTaskState.FailureProcessing, e, null);
			}
		}

		@Override
		public void onFinish()
		{
			final String lMessage = aReply != null && !aReply.isNull("message") ? aReply.optString("message") : null;
			if (aReply == null || !aReply.optBoolean("ok", false))
			{
				onError(lMessage != null ? lMessage : MESSAGE_ERROR);
				return;
			}
			try
			{
				onReply(aReply);
				aListener.onRequestSuccess(lMessage);
			}
			catch (final JSONException e)
			{
				Log.e(this, e);
				onError(MESSAGE_ERROR);
			}
		}

		@Override
		public void onFailure(final String pTitle, final String pMessage)
		{
			onError(pMessage != null ? pMessage : MESSAGE_ERROR);
		}

		/**
		 * Applies an ok reply to the session.
		 */
		void onReply(final JSONObject pReply) throws JSONException
		{
		}

		private void onError(final String pMessage)
		{
			aListener.onRequestFailure(pMessage);
		}
	}

	private final Context aContext;

	public SessionHandler(final Context pContext)
	{
		aContext = pContext.getApplicationContext() != null ? pContext.getApplicationContext() : pContext;
	}

	/**
	 * True while there is no session or it never got the data source's data.
	 */
	public boolean isSessionRefreshRequired()
	{
		final AbstractSession lSession = AbstractSession.getInstance();
		return lSession == null || !lSession.isAppDataLoaded();
	}

	/**
	 * True when the data source's data is missing or outdated; a fetch is then started.
	 */
	public boolean isAppDataRefreshRequired()
	{
		final AbstractSession lSession = AbstractSession.getInstance();
		if (lSession == null)
		{
			return true;
		}
		if (lSession.isAppDataRefreshRequired())
		{
			lSession.requestAppData();
			return true;
		}
		return false;
	}

	/**
	 * Applies pRememberType to the broadcasts, or when pBroadcasts is null to the watch items with
	 * the ids. Failure and LimitReached are reported as failure.
	 */
	public void watchItemMass(final long[] pIds, final SubBroadcastNG[] pBroadcasts, final RememberType pRememberType, final WatchItemListener pListener)
	{
		report(pBroadcasts != null ? WatchItemManager.setWatchItemArray(aContext, pBroadcasts, pRememberType)
				: WatchItemManager.setWatchItemArray(aContext, pIds != null ? pIds : new long[0], pRememberType), pListener);
	}

	/**
	 * Sends the change to the account; once the account has accepted it, applies pRememberType to the broadcast as
	 * the device's list does without an account (an unknown one is added) and tells the listener the result. A new
	 * broadcast that the device's full list would refuse is reported as LimitReached without asking the account.
	 */
	public void watchItem(final ShortBroadcastInfo pInfo, final RememberType pRememberType, final WatchItemListener pListener)
	{
		WatchItemManager.initialize(aContext);
		final WatchItemNG[] lWatchItems = WatchItemManager.getWatchItems();
		if (pRememberType.remember() && WatchItemNG.findItem(pInfo.broadcastId, lWatchItems) == null
				&& lWatchItems.length >= AbstractSession.getInstance().aWatchItemLimit)
		{
			report(ModificationResult.LimitReached, pListener);
			return;
		}
		final Map<String, String> lPost = new HashMap<>();
		lPost.put("sessionId", sessionId());
		lPost.put("broadcastId", Long.toString(pInfo.broadcastId));
		lPost.put("remember", Boolean.toString(pRememberType.remember()));
		lPost.put("minutes", Integer.toString(pRememberType.minutes()));
		post(PATH_WATCH_ITEM, lPost, new JsonTask(new RequestListener()
		{
			@Override
			public void onRequestSuccess(final String pMessage)
			{
				report(WatchItemManager.setWatchItem(aContext, pInfo.broadcastId, pInfo.isStreaming ? pInfo.channelId : 0, pRememberType), pListener);
			}

			@Override
			public void onRequestFailure(final String pMessage)
			{
				pListener.onWatchItemFailure(pMessage, ModificationResult.Failure);
			}
		}));
	}

	private static void report(final ModificationResult pResult, final WatchItemListener pListener)
	{
		if (pResult == ModificationResult.Failure)
		{
			pListener.onWatchItemFailure("Die Sendungen konnten nicht gespeichert werden.", pResult);
		}
		else if (pResult == ModificationResult.LimitReached)
		{
			pListener.onWatchItemFailure("Die maximale Anzahl gemerkter Sendungen wurde erreicht.", pResult);
		}
		else
		{
			final AbstractSession lSession = AbstractSession.getInstance();
			pListener.onWatchItemSuccess(lSession != null ? lSession.getSessionId() : null, pResult);
		}
	}

	/**
	 * Asks the data source whether pSubscriber is a subscriber.
	 */
	public void subscriberCheck(final String pSubscriber, final SubscriberCheckListener pListener)
	{
		final Map<String, String> lPost = new HashMap<>();
		lPost.put("subscriber", pSubscriber != null ? pSubscriber : "");
		post(PATH_SUBSCRIBER_CHECK, lPost, new SessionTaskSubscription()
		{
			@Override
			public void onFinish()
			{
				if (isOk())
				{
					pListener.onSubscriberCheckSuccess(getMessage());
				}
				else
				{
					pListener.onSubscriberCheckFailure(getMessage());
				}
			}

			@Override
			public void onFailure(final String pTitle, final String pMessage)
			{
				pListener.onSubscriberCheckFailure(pMessage != null ? pMessage : MESSAGE_FAILURE);
			}
		});
	}

	/**
	 * Confirms the subscription of pSubscriber with the order and its purchase token.
	 */
	public void subscriberConfirm(final String pSubscriber, final String pOrderId, final String pToken, final SubscriberConfirmListener pListener)
	{
		final Map<String, String> lPost = new HashMap<>();
		lPost.put("subscriber", pSubscriber != null ? pSubscriber : "");
		lPost.put("orderId", pOrderId != null ? pOrderId : "");
		lPost.put("token", pToken != null ? pToken : "");
		post(PATH_SUBSCRIBER_CONFIRM, lPost, new SessionTaskSubscription()
		{
			@Override
			public void onFinish()
			{
				if (isOk())
				{
					pListener.onSubscriberConfirmSuccess(getMessage());
				}
				else
				{
					pListener.onSubscriberConfirmFailure(getMessage());
				}
			}

			@Override
			public void onFailure(final String pTitle, final String pMessage)
			{
				pListener.onSubscriberConfirmFailure(pMessage != null ? pMessage : MESSAGE_FAILURE);
			}
		});
	}

	/**
	 * Logs in; on success the session holds the account, its profile and its channel groups, and the
	 * device's watch items are the account's ("watchItems").
	 */
	public void login(final String pUsername, final String pPassword, final RequestListener pListener)
	{
		final Map<String, String> lPost = new HashMap<>();
		lPost.put("username", pUsername != null ? pUsername : "");
		lPost.put("password", pPassword != null ? pPassword : "");
		post(PATH_LOGIN, lPost, new JsonTask(pListener)
		{
			@Override
			void onReply(final JSONObject pReply) throws JSONException
			{
				final JSONArray lItems = pReply.getJSONArray("watchItems");
				final WatchItemNG[] lWatchItems = new WatchItemNG[lItems.length()];
				for (int i = 0; i < lWatchItems.length; i++)
				{
					lWatchItems[i] = WatchItemNG.fromObject(lItems.getJSONObject(i));
				}
				AbstractSession.getInstance().applyLogin(pUsername, pPassword, pReply);
				WatchItemManager.updateWatchItems(aContext, lWatchItems);
				AbstractSession.sUserWatchItemsObservable.notifyChanged();
			}
		});
	}

	/**
	 * Creates an account and logs in with it.
	 */
	public void register(final String pUsername, final String pPassword, final String pEmail, final RequestListener pListener)
	{
		final Map<String, String> lPost = new HashMap<>();
		lPost.put("username", pUsername != null ? pUsername : "");
		lPost.put("password", pPassword != null ? pPassword : "");
		lPost.put("email", pEmail != null ? pEmail : "");
		post(PATH_REGISTER, lPost, new JsonTask(pListener)
		{
			@Override
			void onReply(final JSONObject pReply) throws JSONException
			{
				AbstractSession.getInstance().applyLogin(pUsername, pPassword, pReply);
			}
		});
	}

	/**
	 * Ends the session at the data source; the device forgets the login only when that worked.
	 */
	public void logout(final RequestListener pListener)
	{
		final Map<String, String> lPost = new HashMap<>();
		lPost.put("sessionId", sessionId());
		post(PATH_LOGOUT, lPost, new JsonTask(pListener)
		{
			@Override
			void onReply(final JSONObject pReply)
			{
				AbstractSession.getInstance().applyLogout();
			}
		});
	}

	/**
	 * Fetches suggested channel groups ("channelGroups") into the edit groups.
	 */
	public void preselection(final RequestListener pListener)
	{
		final Map<String, String> lPost = new HashMap<>();
		lPost.put("sessionId", sessionId());
		post(PATH_PRESELECTION, lPost, new JsonTask(pListener)
		{
			@Override
			void onReply(final JSONObject pReply) throws JSONException
			{
				AbstractSession.getInstance().applyPreselection(pReply.getJSONArray("channelGroups"));
			}
		});
	}

	/**
	 * Sends the edit groups and/or the edited profile to the account. The caller commits them on
	 * success.
	 */
	public void saveSettings(final boolean pChannels, final boolean pProfile, final RequestListener pListener)
	{
		final AbstractSession lSession = AbstractSession.getInstance();
		final Map<String, String> lPost = new HashMap<>();
		lPost.put("sessionId", sessionId());
		try
		{
			if (pChannels)
			{
				lPost.put("channelGroups", lSession.getEditUserChannelGroupsJSON().toString());
			}
			if (pProfile)
			{
				lPost.put("profile", lSession.getEditUserProfile().toJSONObject().toString());
			}
		}
		catch (final JSONException e)
		{
			Log.e(this, e);
			pListener.onRequestFailure(MESSAGE_ERROR);
			return;
		}
		post(PATH_SETTINGS, lPost, new JsonTask(pListener));
	}

	private static String sessionId()
	{
		final AbstractSession lSession = AbstractSession.getInstance();
		final String lId = lSession != null ? lSession.getSessionId() : null;
		return lId != null ? lId : "";
	}

	private void post(final String pPath, final Map<String, String> pPost, final HttpClientTask pTask)
	{
		final AbstractSession lSession = AbstractSession.getInstance();
		HttpClient.prepare(aContext, false);
		final String lUrl = HttpClient.formatUrl(aContext.getString(de.gong.base.R.string.user_agent_url_format), pPath, null,
				lSession != null ? lSession.getDataRequestUrlQS() : null);
		// HttpClient reads the reply and may report on its own thread; the task gets both on the main thread.
		HttpClient.execute(aContext, lUrl, pPost, new HttpClientTask()
		{
			@Override
			public void onProcess(final InputStream pInputStream) throws IOException
			{
				pTask.onProcess(pInputStream);
			}

			@Override
			public void onFinish()
			{
				MAIN_HANDLER.post(pTask::onFinish);
			}

			@Override
			public void onFailure(final String pTitle, final String pMessage)
			{
				MAIN_HANDLER.post(() -> pTask.onFailure(pTitle, pMessage));
			}
		}, null, HttpClient.FLAG_FORK);
	}
}

package de.evlator.gong.model.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.text.format.DateUtils;
import android.util.SparseArray;

import de.evlator.app.ContextProvider;
import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.app.ErrorActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.EditUserProfile;
import de.evlator.gong.model.Genre;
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
import java.util.ArrayList;
import java.util.UUID;

/**
 * The app's session: channels, genres and main channel groups of the data source, the user's own
 * channel groups with an editable copy, which of both kinds is current, and the user's login and
 * profile. The last constructed session is the shared instance. Everything but the edits is kept
 * in the "session" preferences across app starts. The data source's data is fetched again when
 * it is older than a day.
 * <p>
 * Call on the main thread.
 */
public abstract class AbstractSession
{
	static final String PATH_APP_DATA = "/api/appdata";
	static final long APP_DATA_MAX_AGE = DateUtils.DAY_IN_MILLIS;

	private static final String PREFERENCES = "session";
	private static final String PREF_APP_DATA = "appData";
	private static final String PREF_APP_DATA_TIME = "appDataTime";
	private static final String PREF_CURRENT_USER = "currentUser";
	private static final String PREF_USER_GROUPS = "userGroups";
	private static final String PREF_USERNAME = "username";
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_SESSION_ID = "sessionId";
	private static final String PREF_PROFILE = "profile";
	private static final String PREF_CLIENT_ID = "clientId";

	private static AbstractSession sInstance;

	private static Channel[] sChannels = Channel.EMPTY;
	private static Channel[] sStreamingChannels = Channel.EMPTY;
	private static final SparseArray<Channel> sChannelsById = new SparseArray<>();
	private static Genre[] sGenres = new Genre[0];
	private static volatile boolean sNonFatalLogging;

	/**
	 * Notified whenever the watch list changes.
	 */
	public static final DataSetObservable sUserWatchItemsObservable = new DataSetObservable();

	public final DataSetObservable aChannelsObservable = new DataSetObservable();
	public final DataSetObservable aMainChannelGroupsObservable = new DataSetObservable();
	public final DataSetObservable aUserChannelGroupsObservable = new DataSetObservable();
	/**
	 * Notified when the groups of the current kind change, including a switch of the kind.
	 */
	public final DataSetObservable aCurrentChannelGroupsObservable = new DataSetObservable();
	/**
	 * Notified when the current kind switches between main and user groups.
	 */
	public final DataSetObservable aCurrentChannelGroupsModeObservable = new DataSetObservable();
	public final DataSetObservable aEditUserChannelGroupsObservable = new DataSetObservable();
	/**
	 * Per edit group id; notified when the channels of that edit group change.
	 */
	protected final SparseArray<DataSetObservable> aEditUserChannelGroupChannelObservables = new SparseArray<>();
	private final SparseArray<DataSetObservable> aMainChannelGroupObservables = new SparseArray<>();
	private final SparseArray<DataSetObservable> aUserChannelGroupObservables = new SparseArray<>();

	/**
	 * Most broadcasts the watch list may hold.
	 */
	public int aWatchItemLimit = 100;

	private final Context aContext;
	private final SharedPreferences aPreferences;

	private ChannelGroup[] aMainChannelGroups = ChannelGroup.EMPTY;
	private ChannelGroup[] aMainAllChannelGroups = {ChannelGroup.ALL_MAIN};
	private ChannelGroup[] aUserChannelGroups = ChannelGroup.EMPTY;
	private ChannelGroup[] aUserAllChannelGroups = {ChannelGroup.ALL_USER};
	private EditChannelGroup[] aEditUserChannelGroups;
	private boolean aCurrentUser;

	private String aUsername;
	private String aPassword;
	private String aSessionId;
	private JSONObject aProfile;
	private EditUserProfile aEditUserProfile;

	private long aAppDataTime;
	private boolean aAppDataLoading;
	private String aDataRequestUrl;

	protected AbstractSession(final Context pContext)
	{
		aContext = pContext.getApplicationContext() != null ? pContext.getApplicationContext() : pContext;
		aPreferences = aContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		sInstance = this;

		aUsername = aPreferences.getString(PREF_USERNAME, null);
		aPassword = aPreferences.getString(PREF_PASSWORD, null);
		aSessionId = aPreferences.getString(PREF_SESSION_ID, null);
		aProfile = parseObject(aPreferences.getString(PREF_PROFILE, null));
		aCurrentUser = aPreferences.getBoolean(PREF_CURRENT_USER, false);
		setUserChannelGroups(readUserChannelGroups(aPreferences.getString(PREF_USER_GROUPS, null)));

		final JSONObject lAppData = parseObject(aPreferences.getString(PREF_APP_DATA, null));
		// Missing or outdated data is fetched when a screen resumes, so a failure has one screen to show it on.
		if (lAppData == null || !applyAppData(lAppData, aPreferences.getLong(PREF_APP_DATA_TIME, 0)))
		{
			aAppDataTime = 0;
		}
	}

	public static AbstractSession getInstance()
	{
		return sInstance;
	}

	// Data source

	/**
	 * Fetches the data source's channels, genres and main groups unless a request is running.
	 */
	void requestAppData()
	{
		if (aAppDataLoading)
		{
			return;
		}
		final String lUrl;
		try
		{
			HttpClient.prepare(aContext, false);
			lUrl = HttpClient.formatUrl(aContext.getString(de.gong.base.R.string.user_agent_url_format), PATH_APP_DATA, null, getDataRequestUrlQS());
		}
		catch (final Throwable e)
		{
			Log.e(this, e);
			return;
		}
		aAppDataLoading = true;
		HttpClient.execute(aContext, lUrl, new AppDataTask(), null, HttpClient.FLAG_FORK);
	}

	boolean isAppDataRefreshRequired()
	{
		return aAppDataTime == 0 || Math.abs(System.currentTimeMillis() - aAppDataTime) > APP_DATA_MAX_AGE;
	}

	boolean isAppDataLoaded()
	{
		return aAppDataTime != 0;
	}

	/**
	 * Takes over channels, genres, main groups and the ad configuration ("ads", handed to
	 * AdsFactory) of pData as fetched at pTime. Nothing changes
	 * when pData cannot be read. Observers of the main and current groups are told, and the
	 * observables of single main groups are invalidated, since their groups were replaced.
	 */
	boolean applyAppData(final JSONObject pData, final long pTime)
	{
		final Channel[] lChannels;
		final Genre[] lGenres;
		final ChannelGroup[] lGroups;
		try
		{
			JSONArray lArray = pData.getJSONArray("channels");
			lChannels = new Channel[lArray.length()];
			for (int i = 0; i < lChannels.length; i++)
			{
				lChannels[i] = new Channel(lArray.getJSONObject(i));
			}
			lArray = pData.optJSONArray("genres");
			lGenres = new Genre[lArray == null ? 0 : lArray.length()];
			for (int i = 0; i < lGenres.length; i++)
			{
				lGenres[i] = new Genre(lArray.getJSONObject(i));
			}
			lGroups = readChannelGroups(pData.getJSONArray("channelGroups"));
		}
		catch (final JSONException e)
		{
			Log.e(this, e);
			return false;
		}

		final ArrayList<Channel> lStreaming = new ArrayList<>();
		final int[] lMainChannels = new int[lChannels.length];
		int lMainCount = 0;
		synchronized (sChannelsById)
		{
			sChannelsById.clear();
			for (final Channel lChannel : lChannels)
			{
				sChannelsById.put(lChannel.mId, lChannel);
				if (lChannel.isStreaming)
				{
					lStreaming.add(lChannel);
				}
				else
				{
					lMainChannels[lMainCount++] = lChannel.mId;
				}
			}
			sChannels = lChannels;
			sStreamingChannels = lStreaming.toArray(Channel.EMPTY);
		}
		sGenres = lGenres;
		sNonFatalLogging = pData.optBoolean("nonFatalLogging", false);
		aWatchItemLimit = pData.optInt("watchItemLimit", aWatchItemLimit);
		aDataRequestUrl = pData.isNull("dataRequestUrl") ? null : pData.optString("dataRequestUrl", null);
		AdsFactory.load(pData.optJSONObject("ads"));
		aAppDataTime = pTime;

		final int[] lAll = new int[lMainCount];
		System.arraycopy(lMainChannels, 0, lAll, 0, lMainCount);
		ChannelGroup.ALL_MAIN.setChannels(lAll);
		aMainChannelGroups = lGroups;
		aMainAllChannelGroups = prepend(ChannelGroup.ALL_MAIN, lGroups);
		invalidate(aMainChannelGroupObservables);

		aChannelsObservable.notifyChanged();
		aMainChannelGroupsObservable.notifyChanged();
		if (!isCurrentUserChannelGroups())
		{
			aCurrentChannelGroupsObservable.notifyChanged();
		}
		return true;
	}

	private final class AppDataTask extends HttpClientTask
	{
		private JSONObject aResult;
		private String aRaw;

		@Override
		public void onProcess(final InputStream pInputStream) throws IOException
		{
			try
			{
				aResult = new JsonReader(pInputStream).optJSONObject();
				aRaw = aResult != null ? aResult.toString() : null;
			}
			catch (final JsonException e)
			{
				setErrorState(HttpClientTaskState.FailureProcessing, e, null);
			}
		}

		@Override
		public void onFinish()
		{
			// HttpClient reports on its own thread; observers change views, so the data is taken over on the main thread.
			SessionHandler.MAIN_HANDLER.post(() ->
			{
				aAppDataLoading = false;
				final long lNow = System.currentTimeMillis();
				if (aResult != null && applyAppData(aResult, lNow))
				{
					aPreferences.edit().putString(PREF_APP_DATA, aRaw).putLong(PREF_APP_DATA_TIME, lNow).apply();
				}
			});
		}

		@Override
		public void onFailure(final String pTitle, final String pMessage)
		{
			SessionHandler.MAIN_HANDLER.post(() ->
			{
				aAppDataLoading = false;
				Log.w(AbstractSession.this, "app data not loaded: " + pMessage);
				// The user is told; the next screen start or resume (also after the popup's retry) asks again.
				ErrorActivity.startActivity(ContextProvider.getAnyContext(), pMessage);
			});
		}
	}

	/**
	 * Base URL of data requests as handed out by the data source; null means the built-in one.
	 */
	public String getDataRequestUrl()
	{
		return aDataRequestUrl;
	}

	/**
	 * Query string that identifies this installation at the data source.
	 */
	public String getDataRequestUrlQS()
	{
		String lClientId = aPreferences.getString(PREF_CLIENT_ID, null);
		if (lClientId == null)
		{
			lClientId = UUID.randomUUID().toString();
			aPreferences.edit().putString(PREF_CLIENT_ID, lClientId).apply();
		}
		return "clientId=" + lClientId;
	}

	public static boolean isNonFatalCrashlyticsLoggingActivated()
	{
		return sNonFatalLogging;
	}

	// Channels and genres

	public static Channel[] getChannels()
	{
		return sChannels;
	}

	public static Channel[] getStreamingChannels()
	{
		return sStreamingChannels;
	}

	public static Channel getChannelById(final int pId)
	{
		synchronized (sChannelsById)
		{
			return sChannelsById.get(pId);
		}
	}

	/**
	 * For callers holding a broadcast's short channel id.
	 */
	public static Channel getChannelById(final short pId)
	{
		return getChannelById((int) pId);
	}

	public static boolean isStreamingChannel(final int pChannelId)
	{
		final Channel lChannel = getChannelById(pChannelId);
		return lChannel != null && lChannel.isStreaming;
	}

	public static Genre[] getGenres()
	{
		return sGenres;
	}

	/**
	 * Id 0 is Genre.ALL; null for an unknown id.
	 */
	public static Genre getGenreById(final int pId)
	{
		if (pId == Genre.ALL.mId)
		{
			return Genre.ALL;
		}
		for (final Genre lGenre : sGenres)
		{
			if (lGenre.mId == pId)
			{
				return lGenre;
			}
		}
		return null;
	}

	public Genre getGenre(final int pId)
	{
		return getGenreById(pId);
	}

	// Main and user groups

	public ChannelGroup[] getMainChannelGroups()
	{
		return aMainChannelGroups;
	}

	/**
	 * ALL_MAIN followed by the main groups.
	 */
	public ChannelGroup[] getMainAllChannelGroups()
	{
		return aMainAllChannelGroups;
	}

	public ChannelGroup getMainChannelGroup(final int pId)
	{
		return ChannelGroup.findItem(pId, aMainAllChannelGroups);
	}

	/**
	 * Observable of one main group (id 0 is ALL_MAIN); null for an unknown id. It is invalidated
	 * when the main groups are replaced.
	 */
	public DataSetObservable getMainChannelGroupObservable(final int pId)
	{
		return getMainChannelGroup(pId) == null ? null : observable(aMainChannelGroupObservables, pId);
	}

	public ChannelGroup[] getUserChannelGroups()
	{
		return aUserChannelGroups;
	}

	/**
	 * ALL_USER followed by the user groups.
	 */
	public ChannelGroup[] getUserAllChannelGroups()
	{
		return aUserAllChannelGroups;
	}

	public ChannelGroup getUserChannelGroup(final int pId)
	{
		return ChannelGroup.findItem(pId, aUserAllChannelGroups);
	}

	/**
	 * Same as getMainChannelGroupObservable for user groups (id 0 is ALL_USER).
	 */
	public DataSetObservable getUserChannelGroupObservable(final int pId)
	{
		return getUserChannelGroup(pId) == null ? null : observable(aUserChannelGroupObservables, pId);
	}

	public boolean isUserChannelGroupsEmpty()
	{
		return aUserChannelGroups.length == 0;
	}

	// Current groups

	/**
	 * User groups are current only while the user chose them and has at least one; otherwise the
	 * main groups are.
	 */
	public boolean isCurrentUserChannelGroups()
	{
		return aCurrentUser && aUserChannelGroups.length > 0;
	}

	public boolean isCurrentMainChannelGroups()
	{
		return !isCurrentUserChannelGroups();
	}

	public static boolean isCurrentUserChannelGroups_()
	{
		return sInstance != null && sInstance.isCurrentUserChannelGroups();
	}

	/**
	 * Does nothing while the user has no groups.
	 */
	public void switchCurrentToUser()
	{
		if (!aCurrentUser && aUserChannelGroups.length > 0)
		{
			setCurrentUser(true);
		}
	}

	public void switchCurrentToMain()
	{
		if (aCurrentUser)
		{
			setCurrentUser(false);
		}
	}

	private void setCurrentUser(final boolean pUser)
	{
		aCurrentUser = pUser;
		aPreferences.edit().putBoolean(PREF_CURRENT_USER, pUser).apply();
		aCurrentChannelGroupsModeObservable.notifyChanged();
		aCurrentChannelGroupsObservable.notifyChanged();
	}

	public ChannelGroup[] getCurrentChannelGroups()
	{
		return isCurrentUserChannelGroups() ? aUserChannelGroups : aMainChannelGroups;
	}

	public ChannelGroup[] getCurrentAllChannelGroups()
	{
		return isCurrentUserChannelGroups() ? aUserAllChannelGroups : aMainAllChannelGroups;
	}

	/**
	 * The current group with the id, id 0 being the current "all" group; null for an unknown id.
	 */
	public ChannelGroup getCurrentChannelGroup(final int pId)
	{
		return ChannelGroup.findItem(pId, getCurrentAllChannelGroups());
	}

	public static ChannelGroup getCurrentChannelGroupById(final int pId)
	{
		return sInstance != null ? sInstance.getCurrentChannelGroup(pId) : null;
	}

	/**
	 * The first current group; null while there is none.
	 */
	public ChannelGroup getCurrentDefaultChannelGroup()
	{
		final ChannelGroup[] lGroups = getCurrentChannelGroups();
		return lGroups.length > 0 ? lGroups[0] : null;
	}

	// Edits of the user groups

	/**
	 * Editable copies of the user groups, made on first use and kept until commit or rollback.
	 */
	public EditChannelGroup[] getEditUserChannelGroups()
	{
		if (aEditUserChannelGroups == null)
		{
			aEditUserChannelGroups = new EditChannelGroup[aUserChannelGroups.length];
			for (int i = 0; i < aUserChannelGroups.length; i++)
			{
				aEditUserChannelGroups[i] = new EditChannelGroup(aUserChannelGroups[i]);
			}
		}
		return aEditUserChannelGroups;
	}

	public EditChannelGroup getEditUserChannelGroup(final int pId)
	{
		return ChannelGroup.findItem(pId, getEditUserChannelGroups());
	}

	public DataSetObservable getEditUserChannelGroupObservable(final int pId)
	{
		return observable(aEditUserChannelGroupChannelObservables, pId);
	}

	/**
	 * Appends an empty group with an id no user or edit group has.
	 */
	public EditChannelGroup newEditUserChannelGroup()
	{
		final EditChannelGroup[] lGroups = getEditUserChannelGroups();
		int lId = 0;
		for (final ChannelGroup lGroup : lGroups)
		{
			lId = Math.max(lId, lGroup.getId());
		}
		for (final ChannelGroup lGroup : aUserChannelGroups)
		{
			lId = Math.max(lId, lGroup.getId());
		}
		final EditChannelGroup lGroup = new EditChannelGroup(lId + 1, "Meine Sender " + (lGroups.length + 1), new int[0]);
		final EditChannelGroup[] lNew = new EditChannelGroup[lGroups.length + 1];
		System.arraycopy(lGroups, 0, lNew, 0, lGroups.length);
		lNew[lGroups.length] = lGroup;
		aEditUserChannelGroups = lNew;
		aEditUserChannelGroupsObservable.notifyChanged();
		return lGroup;
	}

	public boolean removeEditUserChannelGroup(final int pId)
	{
		final EditChannelGroup[] lGroups = getEditUserChannelGroups();
		final int lPos = ChannelGroup.findItemPosition(pId, lGroups);
		if (lPos == -1)
		{
			return false;
		}
		final EditChannelGroup[] lNew = new EditChannelGroup[lGroups.length - 1];
		System.arraycopy(lGroups, 0, lNew, 0, lPos);
		System.arraycopy(lGroups, lPos + 1, lNew, lPos, lNew.length - lPos);
		aEditUserChannelGroups = lNew;
		aEditUserChannelGroupsObservable.notifyChanged();
		return true;
	}

	/**
	 * Moves the group to pNewPosition (clamped); false when unknown or already there.
	 */
	public boolean sortEditUserChannelGroup(final int pId, int pNewPosition)
	{
		final EditChannelGroup[] lGroups = getEditUserChannelGroups();
		final int lPos = ChannelGroup.findItemPosition(pId, lGroups);
		if (lPos == -1)
		{
			return false;
		}
		pNewPosition = Math.max(0, Math.min(pNewPosition, lGroups.length - 1));
		if (pNewPosition == lPos)
		{
			return false;
		}
		final EditChannelGroup lGroup = lGroups[lPos];
		if (pNewPosition < lPos)
		{
			System.arraycopy(lGroups, pNewPosition, lGroups, pNewPosition + 1, lPos - pNewPosition);
		}
		else
		{
			System.arraycopy(lGroups, lPos + 1, lGroups, lPos, pNewPosition - lPos);
		}
		lGroups[pNewPosition] = lGroup;
		aEditUserChannelGroupsObservable.notifyChanged();
		return true;
	}

	public boolean addEditUserChannelGroupsChannel(final int pGroupId, final int pChannelId)
	{
		final EditChannelGroup lGroup = getEditUserChannelGroup(pGroupId);
		return lGroup != null && lGroup.addChannel(pChannelId) && notifyEditGroup(pGroupId);
	}

	public boolean removeEditUserChannelGroupsChannel(final int pGroupId, final int pChannelId)
	{
		final EditChannelGroup lGroup = getEditUserChannelGroup(pGroupId);
		return lGroup != null && lGroup.removeChannel(pChannelId) && notifyEditGroup(pGroupId);
	}

	private boolean notifyEditGroup(final int pGroupId)
	{
		final DataSetObservable lObservable = aEditUserChannelGroupChannelObservables.get(pGroupId);
		if (lObservable != null)
		{
			lObservable.notifyChanged();
		}
		aEditUserChannelGroupsObservable.notifyChanged();
		return true;
	}

	/**
	 * Removes all edit groups; false when there were none.
	 */
	public boolean clearEditUserChannelGroups()
	{
		if (getEditUserChannelGroups().length == 0)
		{
			return false;
		}
		aEditUserChannelGroups = new EditChannelGroup[0];
		aEditUserChannelGroupsObservable.notifyChanged();
		return true;
	}

	/**
	 * True when the edit groups differ from the user groups in order, ids, names or channels.
	 */
	public boolean isEditUserChannelGroupsDirty()
	{
		if (aEditUserChannelGroups == null)
		{
			return false;
		}
		if (aEditUserChannelGroups.length != aUserChannelGroups.length)
		{
			return true;
		}
		for (int i = 0; i < aUserChannelGroups.length; i++)
		{
			if (!aUserChannelGroups[i].sameContent(aEditUserChannelGroups[i]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The edit groups become the user groups and are stored. With no group left the main groups
	 * become current.
	 */
	public void commitEditUserChannelGroups()
	{
		if (!isEditUserChannelGroupsDirty())
		{
			return;
		}
		final boolean lWasUser = isCurrentUserChannelGroups();
		final ChannelGroup[] lGroups = new ChannelGroup[aEditUserChannelGroups.length];
		final JSONArray lStored = new JSONArray();
		try
		{
			for (int i = 0; i < lGroups.length; i++)
			{
				final EditChannelGroup lEdit = aEditUserChannelGroups[i];
				lGroups[i] = new ChannelGroup(lEdit.getId(), lEdit.getName(), lEdit.getChannels().clone(), false);
				lStored.put(lGroups[i].toJSONObject());
			}
		}
		catch (final JSONException e)
		{
			// Values built here are always storable.
			throw new IllegalStateException(e);
		}
		aPreferences.edit().putString(PREF_USER_GROUPS, lStored.toString()).apply();
		setUserChannelGroups(lGroups);
		aUserChannelGroupsObservable.notifyChanged();
		if (lWasUser != isCurrentUserChannelGroups())
		{
			aCurrentChannelGroupsModeObservable.notifyChanged();
		}
		if (lWasUser || isCurrentUserChannelGroups())
		{
			aCurrentChannelGroupsObservable.notifyChanged();
		}
	}

	/**
	 * Drops all edits; the edit groups are copied from the user groups again.
	 */
	public void rollbackEditUserChannelGroups()
	{
		aEditUserChannelGroups = null;
		for (int i = 0; i < aEditUserChannelGroupChannelObservables.size(); i++)
		{
			aEditUserChannelGroupChannelObservables.valueAt(i).notifyChanged();
		}
		aEditUserChannelGroupsObservable.notifyChanged();
	}

	private void setUserChannelGroups(final ChannelGroup[] pGroups)
	{
		aUserChannelGroups = pGroups;
		aUserAllChannelGroups = prepend(ChannelGroup.ALL_USER, pGroups);
		int[] lAll = new int[0];
		for (final ChannelGroup lGroup : pGroups)
		{
			for (final int lId : lGroup.getChannels())
			{
				boolean lKnown = false;
				for (final int lHave : lAll)
				{
					lKnown |= lHave == lId;
				}
				if (!lKnown)
				{
					lAll = java.util.Arrays.copyOf(lAll, lAll.length + 1);
					lAll[lAll.length - 1] = lId;
				}
			}
		}
		ChannelGroup.ALL_USER.setChannels(lAll);
		invalidate(aUserChannelGroupObservables);
	}

	private ChannelGroup[] readUserChannelGroups(final String pStored)
	{
		if (pStored != null)
		{
			try
			{
				return readChannelGroups(new JSONArray(pStored));
			}
			catch (final JSONException e)
			{
				Log.e(this, e);
			}
		}
		return ChannelGroup.EMPTY;
	}

	// Login and profile

	public boolean hasSession()
	{
		return aSessionId != null;
	}

	String getSessionId()
	{
		return aSessionId;
	}

	public String getUsername()
	{
		return aUsername;
	}

	public String getPassword()
	{
		return aPassword;
	}

	/**
	 * The same editable profile until it is committed.
	 */
	public EditUserProfile getEditUserProfile()
	{
		if (aEditUserProfile == null)
		{
			aEditUserProfile = new EditUserProfile(aProfile);
		}
		return aEditUserProfile;
	}

	/**
	 * Stores the edited profile; a new password becomes the login password. The next
	 * getEditUserProfile() hands out a fresh copy.
	 */
	public void commitEditUserProfile()
	{
		if (aEditUserProfile == null)
		{
			return;
		}
		try
		{
			final JSONObject lProfile = aEditUserProfile.toJSONObject();
			final Object lPassword = lProfile.remove("password");
			if (lPassword instanceof String)
			{
				aPassword = (String) lPassword;
			}
			aProfile = lProfile;
			aPreferences.edit().putString(PREF_PROFILE, lProfile.toString()).putString(PREF_PASSWORD, aPassword).apply();
		}
		catch (final JSONException e)
		{
			throw new IllegalStateException(e);
		}
		aEditUserProfile = null;
	}

	/**
	 * Logs in: keeps the account and the profile from pReply ("sessionId", "profile"), and takes
	 * the account's channel groups ("channelGroups") as the user groups when the reply has them.
	 */
	void applyLogin(final String pUsername, final String pPassword, final JSONObject pReply) throws JSONException
	{
		final String lSessionId = pReply.getString("sessionId");
		final JSONArray lGroups = pReply.optJSONArray("channelGroups");
		final ChannelGroup[] lUserGroups = lGroups == null ? null : readChannelGroups(lGroups);
		aUsername = pUsername;
		aPassword = pPassword;
		aSessionId = lSessionId;
		aProfile = pReply.optJSONObject("profile");
		aEditUserProfile = null;
		aPreferences.edit().putString(PREF_USERNAME, aUsername).putString(PREF_PASSWORD, aPassword).putString(PREF_SESSION_ID, aSessionId)
				.putString(PREF_PROFILE, aProfile != null ? aProfile.toString() : null).apply();
		if (lUserGroups != null)
		{
			aEditUserChannelGroups = new EditChannelGroup[lUserGroups.length];
			for (int i = 0; i < lUserGroups.length; i++)
			{
				aEditUserChannelGroups[i] = new EditChannelGroup(lUserGroups[i]);
			}
			commitEditUserChannelGroups();
			rollbackEditUserChannelGroups();
		}
	}

	/**
	 * Ends the login; the user name stays for the next login, the user groups stay on the device.
	 */
	void applyLogout()
	{
		aPassword = null;
		aSessionId = null;
		aProfile = null;
		aEditUserProfile = null;
		aPreferences.edit().remove(PREF_PASSWORD).remove(PREF_SESSION_ID).remove(PREF_PROFILE).apply();
	}

	/**
	 * Replaces the edit groups by the suggested groups; committing them is left to the caller.
	 */
	void applyPreselection(final JSONArray pGroups) throws JSONException
	{
		final ChannelGroup[] lGroups = readChannelGroups(pGroups);
		aEditUserChannelGroups = new EditChannelGroup[lGroups.length];
		for (int i = 0; i < lGroups.length; i++)
		{
			aEditUserChannelGroups[i] = new EditChannelGroup(lGroups[i]);
		}
		for (int i = 0; i < aEditUserChannelGroupChannelObservables.size(); i++)
		{
			aEditUserChannelGroupChannelObservables.valueAt(i).notifyChanged();
		}
		aEditUserChannelGroupsObservable.notifyChanged();
	}

	/**
	 * The edit groups as sent to the data source: [{"id","name","channels":[ids]}].
	 */
	JSONArray getEditUserChannelGroupsJSON() throws JSONException
	{
		final JSONArray lArray = new JSONArray();
		for (final EditChannelGroup lGroup : getEditUserChannelGroups())
		{
			lArray.put(lGroup.toJSONObject());
		}
		return lArray;
	}

	private static ChannelGroup[] readChannelGroups(final JSONArray pArray) throws JSONException
	{
		final ChannelGroup[] lGroups = new ChannelGroup[pArray.length()];
		for (int i = 0; i < lGroups.length; i++)
		{
			lGroups[i] = new ChannelGroup(pArray.getJSONObject(i));
		}
		return lGroups;
	}

	// Helpers

	private static JSONObject parseObject(final String pJson)
	{
		if (pJson != null)
		{
			try
			{
				return new JSONObject(pJson);
			}
			catch (final JSONException e)
			{
				Log.e(AbstractSession.class, e);
			}
		}
		return null;
	}

	private static ChannelGroup[] prepend(final ChannelGroup pFirst, final ChannelGroup[] pGroups)
	{
		final ChannelGroup[] lResult = new ChannelGroup[pGroups.length + 1];
		lResult[0] = pFirst;
		System.arraycopy(pGroups, 0, lResult, 1, pGroups.length);
		return lResult;
	}

	private static DataSetObservable observable(final SparseArray<DataSetObservable> pObservables, final int pId)
	{
		DataSetObservable lObservable = pObservables.get(pId);
		if (lObservable == null)
		{
			lObservable = new DataSetObservable();
			pObservables.put(pId, lObservable);
		}
		return lObservable;
	}

	/**
	 * Invalidates and forgets the observables of replaced groups; callers ask for new ones.
	 */
	private static void invalidate(final SparseArray<DataSetObservable> pObservables)
	{
		final int lSize = pObservables.size();
		final DataSetObservable[] lOld = new DataSetObservable[lSize];
		for (int i = 0; i < lSize; i++)
		{
			lOld[i] = pObservables.valueAt(i);
		}
		pObservables.clear();
		for (final DataSetObservable lObservable : lOld)
		{
			lObservable.notifyInvalidated();
		}
	}
}

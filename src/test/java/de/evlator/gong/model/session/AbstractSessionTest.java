/*
 * Tests a session built from cached app data. setUp writes a fresh JSON blob into the "session"
 * preferences, so each session from newSession reads its channels, groups, genres and watch item
 * limit from there. The tests cover the lookups, switching between main and user channel groups,
 * editing user groups and the profile with commit or rollback, which state survives building a new
 * session, and the watch item refresh. getInstance returns the session just built, and the static
 * lookups are checked against it.
 */
package de.evlator.gong.model.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;

import java.util.Arrays;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.WatchItemNG;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbstractSessionTest
{
	/**
	 * Three main channels and one streaming channel (500), a main group listing 2 before 1, a
	 * streaming-only group 9, one genre and a watch item limit of 7.
	 */
	private static final String APP_DATA = "{\"channels\":["
			+ "{\"id\":1,\"name\":\"Eins\"},{\"id\":2,\"name\":\"Zwei\"},{\"id\":3,\"name\":\"Drei\"},"
			+ "{\"id\":500,\"name\":\"Stream\",\"streaming\":true}],"
			+ "\"channelGroups\":[{\"id\":1,\"name\":\"Haupt\",\"channels\":[2,1]},{\"id\":9,\"name\":\"Streaming\",\"channels\":[500],\"streaming\":true}],"
			+ "\"genres\":[{\"id\":4,\"name\":\"Filme\",\"singularName\":\"Film\"}],\"watchItemLimit\":7}";

	private Context mContext;

	@Before
	public void setUp()
	{
		mContext = RuntimeEnvironment.getApplication();
		// Fresh cached data, so the session starts without asking the data source.
		mContext.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
				.putString("appData", APP_DATA).putLong("appDataTime", System.currentTimeMillis()).commit();
	}

	private AbstractSession newSession()
	{
		// An anonymous subclass that overrides nothing, so the tests exercise the base class's own
		// behaviour.
		return new AbstractSession(mContext)
		{
		};
	}

	@Test
	public void readsTheDataSourceAndKeepsItOnBadData() throws Exception
	{
		final AbstractSession session = newSession();
		assertSame(session, AbstractSession.getInstance());
		// Data stored with the current time needs no refresh.
		assertFalse(session.isAppDataRefreshRequired());
		assertEquals(7, session.aWatchItemLimit);
		assertEquals("Zwei", AbstractSession.getChannelById(2).getName());
		assertTrue(AbstractSession.isStreamingChannel(500));
		assertEquals(1, AbstractSession.getStreamingChannels().length);
		// ALL_MAIN holds the channels that do not stream, in the source's order.
		assertArrayEquals(new int[] {1, 2, 3}, ChannelGroup.ALL_MAIN.getChannels());
		assertSame(ChannelGroup.ALL_MAIN, session.getMainAllChannelGroups()[0]);
		assertTrue(session.getMainChannelGroup(9).containsStreamingChannelsOnly());
		// Genre id 0 is the built-in ALL genre, which the stored data does not list.
		assertSame(Genre.ALL, AbstractSession.getGenreById(0));
		assertEquals("Film", AbstractSession.getGenreById(4).getSingularNameClean());
		// Group channels resolve in the group's order; unknown ids are left out.
		final Channel[] mapped = Channel.mapItems(new int[] {3, 42, 1}, AbstractSession.getChannels());
		// Id 42 is unknown and is dropped, so 3, 42, 1 maps to channels 3 and 1.
		assertArrayEquals(new int[] {3, 1}, Channel.unmapItems(mapped));

		// A channel without an id makes applyAppData return false and leaves the four channels and
		// two main groups as they were.
		assertFalse(session.applyAppData(new JSONObject("{\"channels\":[{\"name\":\"ohne id\"}],\"channelGroups\":[]}"), 1L));
		assertEquals(4, AbstractSession.getChannels().length);
		assertEquals(2, session.getMainChannelGroups().length);
	}

	@Test
	public void currentGroupsFollowTheModeAndNeedUserGroups()
	{
		AbstractSession session = newSession();
		final int[] modeChanges = new int[1];
		// Counts the notifications that the current group mode changed.
		session.aCurrentChannelGroupsModeObservable.registerObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				modeChanges[0]++;
			}
		});

		// Without user groups there is nothing to switch to.
		session.switchCurrentToUser();
		// With no user groups, the session stays in main mode and sends no notification.
		assertTrue(session.isCurrentMainChannelGroups());
		assertEquals(0, modeChanges[0]);
		assertSame(ChannelGroup.ALL_MAIN, session.getCurrentChannelGroup(0));
		// Group 1, the first main group from the stored data, is the default.
		assertEquals(1, session.getCurrentDefaultChannelGroup().getId());
		assertNull(session.getCurrentChannelGroup(77));

		// One committed user group holding channel 3 lets the switch happen, with one
		// notification. After the switch, id 0 is ALL_USER and the first user group is the
		// default.
		final EditChannelGroup group = session.newEditUserChannelGroup();
		session.addEditUserChannelGroupsChannel(group.getId(), 3);
		session.commitEditUserChannelGroups();
		session.switchCurrentToUser();
		assertTrue(session.isCurrentUserChannelGroups());
		assertEquals(1, modeChanges[0]);
		assertSame(ChannelGroup.ALL_USER, AbstractSession.getCurrentChannelGroupById(0));
		assertSame(session.getUserChannelGroups()[0], session.getCurrentDefaultChannelGroup());

		// The mode survives a restart.
		session = newSession();
		assertTrue(AbstractSession.isCurrentUserChannelGroups_());

		// With the last user group gone, the main groups are current again.
		session.clearEditUserChannelGroups();
		session.commitEditUserChannelGroups();
		// Removing the last user group by commit moves the mode back to main, with group 1 as the
		// default again.
		assertTrue(session.isCurrentMainChannelGroups());
		assertEquals(1, session.getCurrentDefaultChannelGroup().getId());
	}

	@Test
	public void editsAreCommittedOrRolledBack()
	{
		AbstractSession session = newSession();
		final EditChannelGroup first = session.newEditUserChannelGroup();
		// Adding channel 2 a second time is refused, but the first add has already made the edits
		// dirty.
		assertTrue(session.addEditUserChannelGroupsChannel(first.getId(), 2));
		assertFalse(session.addEditUserChannelGroupsChannel(first.getId(), 2));
		assertTrue(session.isEditUserChannelGroupsDirty());

		session.rollbackEditUserChannelGroups();
		assertFalse(session.isEditUserChannelGroupsDirty());
		// Rollback also drops the group that was created but never committed.
		assertEquals(0, session.getEditUserChannelGroups().length);

		final EditChannelGroup a = session.newEditUserChannelGroup();
		final EditChannelGroup b = session.newEditUserChannelGroup();
		assertTrue(a.getId() != b.getId());
		session.addEditUserChannelGroupsChannel(a.getId(), 2);
		session.addEditUserChannelGroupsChannel(b.getId(), 1);
		session.addEditUserChannelGroupsChannel(b.getId(), 2);
		// b holds 1 and 2 and is moved to index 0, ahead of a. ALL_USER therefore lists b's 1 and
		// 2, and a's 2 is not repeated.
		assertTrue(session.sortEditUserChannelGroup(b.getId(), 0));
		session.commitEditUserChannelGroups();
		assertFalse(session.isEditUserChannelGroupsDirty());
		// ALL_USER is every channel of the user groups once, in group order.
		assertArrayEquals(new int[] {1, 2}, ChannelGroup.ALL_USER.getChannels());

		// Committed groups survive a restart; uncommitted edits do not.
		session.removeEditUserChannelGroup(a.getId());
		session = newSession();
		// The removal of a was never committed, so both groups come back, with b first and its
		// channels 1, 2.
		assertEquals(2, session.getUserChannelGroups().length);
		assertEquals(b.getId(), session.getUserChannelGroups()[0].getId());
		assertArrayEquals(new int[] {1, 2}, session.getUserChannelGroup(b.getId()).getChannels());
		assertFalse(session.isEditUserChannelGroupsDirty());
	}

	@Test
	public void profileEditsAreKeptOnlyWhenCommitted()
	{
		AbstractSession session = newSession();
		session.getEditUserProfile().setCity("Köln");
		// A mismatched password and confirmation are refused, while a matching pair is accepted
		// and marks the profile dirty.
		assertFalse(session.getEditUserProfile().setPassword("neu", "anders"));
		assertTrue(session.getEditUserProfile().setPassword("neu", "neu"));
		assertTrue(session.getEditUserProfile().isDirty());
		// reset drops the uncommitted city and password.
		session.getEditUserProfile().reset();
		assertFalse(session.getEditUserProfile().isDirty());

		session.getEditUserProfile().setCity("Bonn");
		session.getEditUserProfile().setPassword("geheim", "geheim");
		session.commitEditUserProfile();
		session = newSession();
		// After commit, a new session reads the city and the password back, and the profile starts
		// out clean.
		assertEquals("Bonn", session.getEditUserProfile().getCity());
		assertEquals("geheim", session.getPassword());
		assertFalse(session.getEditUserProfile().isDirty());
	}

	@Test
	public void theRefreshDropsAnEndedBroadcastWithoutChangingTheListHandedOutBefore()
	{
		WatchItemManager.initialize(mContext);
		final int now = (int) (System.currentTimeMillis() / 1000L);
		final WatchItemNG ended = new WatchItemNG(990001L, now - 3 * 86400, 60, "Vorgestern", (short) 1, "Eins");
		final WatchItemNG ahead = new WatchItemNG(990002L, now + 86400, 60, "Morgen", (short) 1, "Eins");
		final WatchItemNG[] before = WatchItemManager.getWatchItems();
		// Appends one item three days in the past and one a day ahead to the current list, keeping
		// the array handed out afterwards and a copy of it.
		final WatchItemNG[] items = Arrays.copyOf(before, before.length + 2);
		items[before.length] = ended;
		items[before.length + 1] = ahead;
		WatchItemManager.updateWatchItems(mContext, items);
		final WatchItemNG[] handedOut = WatchItemManager.getWatchItems();
		final WatchItemNG[] seen = handedOut.clone();

		// The refresh removes the ended item and keeps the same instance of the future one. The
		// earlier array is left unchanged element by element.
		WatchItemManager.refreshWatchItems(mContext);
		assertNull(WatchItemManager.getItem(ended.getId()));
		assertSame(ahead, WatchItemManager.getItem(ahead.getId()));
		assertArrayEquals(seen, handedOut);
		// Clears the added item with DontRemember so that it does not stay in the stored watch
		// list.
		WatchItemManager.setWatchItem(mContext, ahead.getId(), RememberType.DontRemember);
	}
}

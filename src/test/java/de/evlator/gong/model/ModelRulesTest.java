/*
 * Plain JUnit checks of two model rules. First, each remembering RememberType maps back from its
 * stored minutes, and unknown minutes or the minutes of a type that does not remember fall back to
 * the given default. Second, an EditChannelGroup keeps each channel once and moves a channel to an
 * index that is clamped at the end.
 */
package de.evlator.gong.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModelRulesTest
{
	@Test
	public void rememberTypesMapBackFromTheirStoredMinutes()
	{
		for (final RememberType type : RememberType.values())
		{
			if (type.remember())
			{
				assertSame(type, RememberType.valueByMinutes(type.minutes(), RememberType.DontRemember));
			}
		}
		// -2 is the watch list's "no entry"; a type that does not remember is never matched.
		assertSame(RememberType.Remember30, RememberType.valueByMinutes(-2, RememberType.Remember30));
		assertSame(RememberType.RememberAtStart, RememberType.valueByMinutes(RememberType.DontRemember.minutes(), RememberType.RememberAtStart));
	}

	@Test
	public void editGroupKeepsEachChannelOnceAndMovesIt()
	{
		final EditChannelGroup group = new EditChannelGroup(3, "Meine", new int[] {10, 20, 30, 40});
		// Channel 20 is already in the group, so adding it again is refused.
		assertFalse(group.addChannel(20));
		// Moving 40 to index 1 shifts 20 and 30 one place to the right.
		assertTrue(group.sortChannel(40, 1));
		assertArrayEquals(new int[] {10, 40, 20, 30}, group.getChannels());
		// An index past the end puts the channel last.
		assertTrue(group.sortChannel(10, 99));
		assertArrayEquals(new int[] {40, 20, 30, 10}, group.getChannels());
		// Moving a channel to the index it already holds, or moving a channel that is not in the
		// group, returns false.
		assertFalse(group.sortChannel(10, 3));
		assertFalse(group.sortChannel(99, 0));
		// A channel can be removed once, and the second removal reports false.
		assertTrue(group.removeChannel(20));
		assertFalse(group.removeChannel(20));
		assertArrayEquals(new int[] {40, 30, 10}, group.getChannels());
	}
}

package de.evlator.ui;

import static org.junit.Assert.assertEquals;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseExpandableListAdapterTest {

	static class Groups extends BaseExpandableListAdapter {
		final DataSetObservable extra = new DataSetObservable();

		Groups(DataSetObservable observable) {
			super(observable);
		}

		// A second source, as the channel group editor adds one.
		@Override protected void startObserving() { super.startObserving(); extra.registerObserver(getSessionObserver()); }
		@Override protected void stopObserving() { extra.unregisterObserver(getSessionObserver()); super.stopObserving(); }

		@Override public int getGroupCount() { return 0; }
		@Override public int getChildrenCount(int groupPosition) { return 0; }
		@Override public Object getGroup(int groupPosition) { return null; }
		@Override public Object getChild(int groupPosition, int childPosition) { return null; }
		@Override public long getGroupId(int groupPosition) { return 0; }
		@Override public long getChildId(int groupPosition, int childPosition) { return 0; }
		@Override public boolean hasStableIds() { return false; }
		@Override public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) { return null; }
		@Override public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) { return null; }
		@Override public boolean isChildSelectable(int groupPosition, int childPosition) { return false; }
	}

	@Test
	public void watchesItsSourcesOnlyWhileWatched() {
		DataSetObservable session = new DataSetObservable();
		Groups groups = new Groups(session);
		final int[] changes = {0};
		DataSetObserver list = new DataSetObserver() {
			@Override public void onChanged() { changes[0]++; }
		};
		session.notifyChanged();
		groups.registerDataSetObserver(list);
		session.notifyChanged();
		groups.extra.notifyChanged();
		assertEquals(2, changes[0]);
		groups.unregisterDataSetObserver(list);
		session.notifyChanged();
		groups.extra.notifyChanged();
		assertEquals(2, changes[0]);
		// Registering again works, so stopObserving really let go of both sources.
		groups.registerDataSetObserver(list);
		session.notifyChanged();
		assertEquals(3, changes[0]);
	}
}

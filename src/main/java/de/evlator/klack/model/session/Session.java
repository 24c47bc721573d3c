/*
 * Holds the app-wide adapters for channel groups and for the channels of each group, and moves
 * channels between user edit groups. Per-group channel adapters are built on first request and
 * cached by group id in two sparse arrays, one for main groups and one for user groups. An
 * observer on the group's observable drops the cached entry when that observable is invalidated,
 * so the next request builds a new adapter. The current-group getters pick the user or main
 * variant through isCurrentUserChannelGroups(). changeEditUserChannelState adds, removes or moves
 * a channel, then notifies the affected per-group observables and the group-list observable.
 */
package de.evlator.klack.model.session;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.SparseArray;

import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.model.DateTripletAdapter;
import de.evlator.util.ShortSparseArray;

public class Session extends AbstractSession
{
    /**
     * Result of getEditUserChannelState: SELF when the asked edit group holds the channel, OTHER
     * when a different edit group holds it, NONE when no edit group does.
     */
    enum EditUserChannelState
    {
        NONE,
        OTHER,
        SELF;
    }

    /**
     * Drops a cache entry on invalidation, but only while the key still maps to the exact object
     * it was registered for. The identity (==) check stops an older observer from evicting a newer
     * object later stored under the same key.
     */
    private static class ShortSparseArrayInvalidationObserver extends DataSetObserver
    {
        private ShortSparseArray<?> aSparseArray;
        private short               aKey;
        private Object              aValue;

        public ShortSparseArrayInvalidationObserver(ShortSparseArray<?> pSparseArray, short pKey, Object pValue)
        {
            aSparseArray = pSparseArray;
            aKey = pKey;
            aValue = pValue;
        }

        @Override
        public void onInvalidated()
        {
            if (aSparseArray.get(aKey) == aValue)
            {
                aSparseArray.remove(aKey);
            }
        }
    };

    /**
     * Same behaviour as the short-keyed variant, for int-keyed SparseArray caches; both per-group
     * adapter getters register this kind.
     */
    private static class SparseArrayInvalidationObserver extends DataSetObserver
    {
        private SparseArray<?> aSparseArray;
        private int            aKey;
        private Object         aValue;

        public SparseArrayInvalidationObserver(SparseArray<?> pSparseArray, int pKey, Object pValue)
        {
            aSparseArray = pSparseArray;
            aKey = pKey;
            aValue = pValue;
        }

        @Override
        public void onInvalidated()
        {
            if (aSparseArray.get(aKey) == aValue)
            {
                aSparseArray.remove(aKey);
            }
        }
    };

    private final DateTripletAdapter                   aAdapterDateTriplet;
    private final ChannelGroupAdapter                  aAdapterCurrentChannelGroups;
    private final ChannelGroupAdapter                  aAdapterAllCurrentChannelGroups;
    private final ChannelGroupAdapter                  aAdapterMainAllChannelGroups;
    /**
     * Channel adapters for main groups, keyed by group id and filled by
     * getMainChannelGroupChannelAdapter.
     */
    private final SparseArray<ChannelGroupChannelAdapter> aMainChannelGroupChannelAdapters;
    /**
     * Channel adapters for user groups, keyed by group id and filled by
     * getUserChannelGroupChannelAdapter.
     */
    private final SparseArray<ChannelGroupChannelAdapter> aUserChannelGroupChannelAdapters;

    public Session(Context pContext)
    {
        super(pContext);

        aAdapterDateTriplet = new DateTripletAdapter();
        // The two CURRENT adapters differ only in the boolean flag; getCurrentChannelGroupAdapter
        // returns the false one and getCurrentAllChannelGroupAdapter the true one.
        aAdapterCurrentChannelGroups = new ChannelGroupAdapter(this, ChannelGroupAdapter.Type.CURRENT, false);
        aAdapterAllCurrentChannelGroups = new ChannelGroupAdapter(this, ChannelGroupAdapter.Type.CURRENT, true);
        aAdapterMainAllChannelGroups = new ChannelGroupAdapter(this, ChannelGroupAdapter.Type.MAIN, true);
        aMainChannelGroupChannelAdapters = new SparseArray<ChannelGroupChannelAdapter>();
        aUserChannelGroupChannelAdapters = new SparseArray<ChannelGroupChannelAdapter>();

        // Keep the all-current-groups adapter observed permanently
        aAdapterAllCurrentChannelGroups.registerDataSetObserver(new DataSetObserver()
        {
            // Both callbacks are empty, so the registration's only effect is that the adapter has
            // an observer from construction on.
            @Override
            public void onChanged()
            {
            }

            @Override
            public void onInvalidated()
            {
            }
        });
    }

    public static Session getInstance()
    {
        // Casts the instance held by AbstractSession, so it fails with ClassCastException if that
        // instance is not a Session.
        return (Session) AbstractSession.getInstance();
    }

    public DateTripletAdapter getDateTripletAdapter()
    {
        return aAdapterDateTriplet;
    }

    public ChannelGroupAdapter getCurrentAllChannelGroupAdapter()
    {
        return aAdapterAllCurrentChannelGroups;
    }

    public ChannelGroupAdapter getCurrentChannelGroupAdapter()
    {
        return aAdapterCurrentChannelGroups;
    }

    public ChannelGroupChannelAdapter getCurrentChannelGroupChannelAdapter(int pId)
    {
        // Example: when user groups are current, a request for id 3 goes to the user cache;
        // otherwise it goes to the main cache.
        if (isCurrentUserChannelGroups())
        {
            return getUserChannelGroupChannelAdapter(pId);
        }

        return getMainChannelGroupChannelAdapter(pId);
    }

    public ChannelGroupChannelAdapter getDefaultCurrentChannelGroupChannelAdapter()
    {
        if (isCurrentUserChannelGroups())
        {
            return getDefaultUserChannelGroupChannelAdapter();
        }

        return getDefaultMainChannelGroupChannelAdapter();
    }

    public ChannelGroupChannelAdapter getDefaultMainChannelGroupChannelAdapter()
    {
        // group id 0 is the default one
        return getMainChannelGroupChannelAdapter(0);
    }

    public ChannelGroupAdapter getMainAllChannelGroupAdapter()
    {
        return aAdapterMainAllChannelGroups;
    }

    public ChannelGroupChannelAdapter getMainChannelGroupChannelAdapter(int pGroupId)
    {
        // SparseArray.get returns null for an id not cached yet, which leads to building the
        // adapter.
        ChannelGroupChannelAdapter lReturnAdapter = aMainChannelGroupChannelAdapters.get(pGroupId);

        if (lReturnAdapter == null)
        {
            DataSetObservable lDataSetObservable = getMainChannelGroupObservable(pGroupId);

            // With no observable for this id, nothing is cached and null is returned, so callers
            // must handle null.
            if (lDataSetObservable != null)
            {
                lReturnAdapter = new ChannelGroupChannelAdapter(this, pGroupId, false);
                aMainChannelGroupChannelAdapters.put(pGroupId, lReturnAdapter);
                // The adapter is stored before the observer is registered, so invalidation removes
                // it and the next call rebuilds it.
                lDataSetObservable.registerObserver(new SparseArrayInvalidationObserver(aMainChannelGroupChannelAdapters, pGroupId, lReturnAdapter));
            }
        }

        return lReturnAdapter;
    }

    public ChannelGroupChannelAdapter getDefaultUserChannelGroupChannelAdapter()
    {
        // group id 0 is the default one
        return getUserChannelGroupChannelAdapter(0);
    }

    public ChannelGroupChannelAdapter getUserChannelGroupChannelAdapter(int pGroupId)
    {
        ChannelGroupChannelAdapter lReturnAdapter = aUserChannelGroupChannelAdapters.get(pGroupId);

        if (lReturnAdapter == null)
        {
            // The third constructor argument is true here and false in the main getter; otherwise
            // the lazy creation and invalidation mirror getMainChannelGroupChannelAdapter.
            DataSetObservable lDataSetObservable = getUserChannelGroupObservable(pGroupId);

            if (lDataSetObservable != null)
            {
                lReturnAdapter = new ChannelGroupChannelAdapter(this, pGroupId, true);
                aUserChannelGroupChannelAdapters.put(pGroupId, lReturnAdapter);
                lDataSetObservable.registerObserver(new SparseArrayInvalidationObserver(aUserChannelGroupChannelAdapters, pGroupId, lReturnAdapter));
            }
        }

        return lReturnAdapter;
    }

    /**
     * The target group is checked first, so a channel held by both the target and another group
     * reports SELF.
     */
    EditUserChannelState getEditUserChannelState(int pEditGroupId, int pChannelId)
    {
        if (getEditUserChannelGroup(pEditGroupId).hasChannel(pChannelId))
        {
            return EditUserChannelState.SELF;
        }

        for (EditChannelGroup lEditGroup : getEditUserChannelGroups())
        {
            if (lEditGroup.getId() != pEditGroupId && lEditGroup.hasChannel(pChannelId))
            {
                return EditUserChannelState.OTHER;
            }
        }

        return EditUserChannelState.NONE;
    }

    /**
     * Toggles a channel for one edit group. If the group holds it, it is removed. If another group
     * holds it, it moves here. Otherwise it is added. An unknown edit group id does nothing.
     * Example: with channel 7 in group 2, calling with group 1 removes 7 from group 2, adds it to
     * group 1, and notifies both groups' observables and the group-list observable.
     */
    public void changeEditUserChannelState(int pEditGroupId, int pChannelId)
    {
        EditChannelGroup lEditChannelGroup = getEditUserChannelGroup(pEditGroupId);

        if (lEditChannelGroup != null)
        {
            if (lEditChannelGroup.removeChannel(pChannelId))
            {
                // The per-group observable may be absent, so it is checked for null before
                // notifying.
                DataSetObservable lDataSetObservable = aEditUserChannelGroupChannelObservables.get(pEditGroupId);

                if (lDataSetObservable != null)
                {
                    lDataSetObservable.notifyChanged();
                }

                aEditUserChannelGroupsObservable.notifyChanged();
                return;
            }
            for (EditChannelGroup lEditGroup : getEditUserChannelGroups())
            {
                if (lEditGroup != lEditChannelGroup && lEditGroup.hasChannel(pChannelId))
                {
                    // If the other group reports the channel but cannot remove it, the method
                    // returns with no change and no notification.
                    if (lEditGroup.removeChannel(pChannelId))
                    {
                        DataSetObservable lOtherDataSetObservable = aEditUserChannelGroupChannelObservables.get(lEditGroup.getId());

                        if (lOtherDataSetObservable != null)
                        {
                            lOtherDataSetObservable.notifyChanged();
                        }

                        // A failed add only skips this group's own notification; the group list is
                        // still notified because the other group already changed.
                        if (lEditChannelGroup.addChannel(pChannelId))
                        {
                            DataSetObservable lDataSetObservable = aEditUserChannelGroupChannelObservables.get(pEditGroupId);

                            if (lDataSetObservable != null)
                            {
                                lDataSetObservable.notifyChanged();
                            }
                        }

                        aEditUserChannelGroupsObservable.notifyChanged();
                        return;
                    }
                    else
                    {
                        return;
                    }
                }
            }
            // No edit group holds the channel, so it is simply added; notifications happen only if
            // the add succeeds.
            if (lEditChannelGroup.addChannel(pChannelId))
            {
                DataSetObservable lDataSetObservable = aEditUserChannelGroupChannelObservables.get(pEditGroupId);

                if (lDataSetObservable != null)
                {
                    lDataSetObservable.notifyChanged();
                }

                aEditUserChannelGroupsObservable.notifyChanged();
            }
        }
    }
}

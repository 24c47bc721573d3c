/*
 * Supplies one page per current channel group. Each page holds a RecyclerView whose
 * CurrentChannelGroupChannelRecyclerAdapter is pointed at that group's id. The count and the items
 * are read from the session only while at least one DataSetObserver is registered. The first
 * registration subscribes to the session's mode and channel-groups observables, and the last
 * unregistration unsubscribes. With no observers, getCount returns 0 and getItem returns null.
 * Channel clicks from every page pass through one wrapper, and each page's images are loaded and
 * unloaded as its RecyclerView attaches to and detaches from the window.
 */
package de.evlator.klack.model;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.session.AbstractSession;

import evlator.klack.phone.R;

/**
 * Adapter für die Senderlisten-Seiten der aktuellen Bouquets.
 */
public class CurrentChannelGroupsViewPagerAdapter
extends BaseAdapter
{

    // Eigenschaften
    private int aObserverCount;
    /**
     * Created on the first subscription and reused afterwards. A change to either the mode or the
     * groups just calls notifyDataSetChanged, which refreshes every page.
     */
    private DataSetObserver aObserver;
    /**
     * Non-null exactly while observers are registered; getCount and getItem use it to tell whether
     * data is available.
     */
    private AbstractSession aSession;
    /**
     * Read at click time by aChannelClickListenerWrapper, so replacing it also affects pages that
     * were already built.
     */
    private OnChannelClickListener aChannelClickListener;

    /** {@inheritDoc} */
    @Override
    public void registerDataSetObserver (DataSetObserver observer)
    {
        // The post-increment means only the change from 0 to 1 observers fetches the session and
        // subscribes.
        super.registerDataSetObserver(observer);

        // Neuer Beobachter?
        if (aObserverCount++ == 0)
        {
            // Hole die Session
            aSession = AbstractSession.getInstance();

            // Watch changes?
            if (aObserver == null)
            {
                aObserver = new DataSetObserver()
                {
                    @Override
                    public void onChanged()
                    {
                        notifyDataSetChanged();
                    }
                };
            }

            // Als Beobachter anmelden
            aSession.aCurrentChannelGroupsModeObservable.registerObserver(aObserver);
            // The same observer is registered on both observables, so either kind of change
            // triggers a refresh.
            aSession.aCurrentChannelGroupsObservable.registerObserver(aObserver);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void unregisterDataSetObserver (DataSetObserver observer)
    {
        super.unregisterDataSetObserver(observer);

        // The pre-decrement means only the change from 1 to 0 observers unsubscribes.
        if (--aObserverCount == 0)
        {
            // Als Beobachter abmelden
            if (aSession != null)
            {
                aSession.aCurrentChannelGroupsModeObservable.unregisterObserver(aObserver);
                aSession.aCurrentChannelGroupsObservable.unregisterObserver(aObserver);
                // With the session cleared, getCount returns 0 until the next first registration.
                aSession = null;
            }
        }
    }

    /**
     * Setzt den OnChannelClickListener.
     */
    public void setChannelClickListener (OnChannelClickListener aListener)
    {
        // A null listener is allowed; the wrapper then ignores clicks.
        aChannelClickListener = aListener;
    }

    /** {@inheritDoc} */
    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        // Wenn noch keine View erzeugt wurde, jetzt erzeugen!!!
        if (convertView == null)
        {
            // View erzeugen
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pageview_channels, parent, false);
            // The attach listener is added only when the page is first inflated, so a recycled
            // page keeps a single listener.
            View aView = convertView.findViewById(R.id.recyclerView);
            if (aView instanceof RecyclerView)
            {
                aView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
                {
                    /** {@inheritDoc} */
                    @Override
                    public void onViewAttachedToWindow (View v)
                    {
                        // Loading on attach and unloading on detach ties image loading to pages
                        // that are in the window.
                        RecyclerView.Adapter aAdapter = ((RecyclerView)v).getAdapter();
                        if (aAdapter instanceof CurrentChannelGroupChannelRecyclerAdapter)
                            ((CurrentChannelGroupChannelRecyclerAdapter)aAdapter).loadImages();
                    }

                    /** {@inheritDoc} */
                    @Override
                    public void onViewDetachedFromWindow (View v)
                    {
                        RecyclerView.Adapter aAdapter = ((RecyclerView)v).getAdapter();
                        if (aAdapter instanceof CurrentChannelGroupChannelRecyclerAdapter)
                            ((CurrentChannelGroupChannelRecyclerAdapter)aAdapter).unloadImages();
                    }

                });
            }
        }

        // Adapter der RecyclerView setzen bzw. aktualisieren
        View aView = convertView.findViewById(R.id.recyclerView);
        if (aView instanceof RecyclerView)
        {
            RecyclerView aRecyclerView = (RecyclerView)aView;
            RecyclerView.Adapter aAdapter = aRecyclerView.getAdapter();
            // A new page gets a fresh channel adapter wired to the wrapper. A recycled page keeps
            // its adapter and only switches it to the new group id.
            if (!(aAdapter instanceof CurrentChannelGroupChannelRecyclerAdapter))
            {
                CurrentChannelGroupChannelRecyclerAdapter aChannelAdapter = new CurrentChannelGroupChannelRecyclerAdapter();
                aChannelAdapter.setOnChannelClickListener(aChannelClickListenerWrapper);
                // The group id is set before the adapter is attached to the RecyclerView.
                aChannelAdapter.update(getItem(position).getId());
                aRecyclerView.setAdapter(aChannelAdapter);
            }
            else
            {
                CurrentChannelGroupChannelRecyclerAdapter aChannelAdapter = (CurrentChannelGroupChannelRecyclerAdapter)aAdapter;
                aChannelAdapter.update(getItem(position).getId());
            }
        }

        // Bereits bestehende View recyceln
        return convertView;
    }

    // OnChannelClick Wrapper
    private final OnChannelClickListener aChannelClickListenerWrapper = new OnChannelClickListener()
    {
        // This single wrapper is shared by every page's channel adapter, so
        // setChannelClickListener never has to reach into existing pages.
        @Override
        public void onChannelClicked (int chi)
        {
            if (aChannelClickListener != null)
                aChannelClickListener.onChannelClicked(chi);
        }
    };

    /** {@inheritDoc} */
    @Override
    public int getCount()
    {
        // Anzahl der Elemente
        if (aSession != null)
            return aSession.getCurrentAllChannelGroups().length;

        // Keine Elemente
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public ChannelGroup getItem (int position)
    {
        // Channel-Group ermitteln
        if (aSession != null)
            return aSession.getCurrentAllChannelGroups()[position];

        // Undefiniert
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public long getItemId (int position)
    {
        ChannelGroup aChannelGroup = getItem(position);

        // Positions that have no group, because no session is held, get id 0.
        return (aChannelGroup == null) ? 0L : aChannelGroup.getId();
    }

}

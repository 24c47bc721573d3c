package de.evlator.gong.model.session;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.widget.BaseAdapter;

import de.evlator.gong.model.AbstractItem;

/**
 * List adapter over items of the session. While the adapter itself has observers it observes the
 * session observable it was built with: a change there reaches observedChanged(), an
 * invalidation is passed on to the adapter's observers.
 */
public abstract class AbstractItemAdapter<T extends AbstractItem<?>> extends BaseAdapter
{
	protected final AbstractSession aSession;
	private final DataSetObservable aObservable;
	private final DataSetObserver aSessionObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			observedChanged();
		}

		@Override
		public void onInvalidated()
		{
			notifyDataSetInvalidated();
		}
	};
	private int aObserverCount;

	protected AbstractItemAdapter(final AbstractSession pSession, final DataSetObservable pObservable)
	{
		aSession = pSession;
		aObservable = pObservable;
	}

	public AbstractSession getSession()
	{
		return aSession;
	}

	protected abstract T[] getItems();

	@Override
	public int getCount()
	{
		final T[] lItems = getItems();
		return lItems == null ? 0 : lItems.length;
	}

	@Override
	public T getItem(final int pPosition)
	{
		return getItems()[pPosition];
	}

	/**
	 * Position of the item by identity, then by equals; -1 when it is not listed.
	 */
	public int getItemPosition(final T pItem)
	{
		final T[] lItems = getItems();
		if (pItem != null && lItems != null)
		{
			for (int i = 0; i < lItems.length; i++)
			{
				if (lItems[i] == pItem || pItem.equals(lItems[i]))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Position of the item with the id; -1 when it is not listed.
	 */
	public abstract int getItemPosition(long pId);

	@Override
	public void registerDataSetObserver(final DataSetObserver pObserver)
	{
		super.registerDataSetObserver(pObserver);
		if (aObserverCount++ == 0)
		{
			startObserving();
		}
	}

	@Override
	public void unregisterDataSetObserver(final DataSetObserver pObserver)
	{
		super.unregisterDataSetObserver(pObserver);
		if (--aObserverCount == 0)
		{
			stopObserving();
		}
	}

	protected void startObserving()
	{
		if (aObservable != null)
		{
			aObservable.registerObserver(aSessionObserver);
		}
	}

	protected void stopObserving()
	{
		if (aObservable != null)
		{
			aObservable.unregisterObserver(aSessionObserver);
		}
	}

	protected boolean isObserved()
	{
		return aObserverCount > 0;
	}

	/**
	 * The observer this adapter registers at session observables.
	 */
	protected DataSetObserver getSessionObserver()
	{
		return aSessionObserver;
	}

	/**
	 * The observed session data changed.
	 */
	protected void observedChanged()
	{
		notifyDataSetChanged();
	}

	/**
	 * Tells everyone observing the same session data, this adapter included, that it changed.
	 */
	protected void notifyObservableChanged()
	{
		if (aObservable != null)
		{
			aObservable.notifyChanged();
		}
		else
		{
			observedChanged();
		}
	}
}

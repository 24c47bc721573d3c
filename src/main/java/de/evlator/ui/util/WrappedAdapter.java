package de.evlator.ui.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.evlator.ui.PageAdapter;

/**
 * An adapter that passes everything on to another adapter, for subclasses that change a part
 * (e.g. filter the items). Changes of the wrapped adapter are passed on to this adapter's
 * observers through {@link #notifyDataSetChanged()} and {@link #notifyDataSetInvalidated()}, so
 * subclasses can override those to refresh their own state first. This adapter observes the
 * wrapped one only while it has observers itself, so an unused wrapper is not kept alive.
 */
public class WrappedAdapter<T, U extends BaseAdapter> extends BaseAdapter implements PageAdapter {

	private final DataSetObserver aObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	private U aAdapter;
	private int aObserverCount;

	public WrappedAdapter() {
	}

	public WrappedAdapter(U pAdapter) {
		aAdapter = pAdapter;
	}

	public U getAdapter() {
		return aAdapter;
	}

	/**
	 * Wraps another adapter (or none) and tells the observers.
	 */
	public void setAdapter(U pAdapter) {
		if (aAdapter == pAdapter) {
			return;
		}
		if (aAdapter != null && aObserverCount > 0) {
			aAdapter.unregisterDataSetObserver(aObserver);
		}
		aAdapter = pAdapter;
		if (aAdapter != null && aObserverCount > 0) {
			aAdapter.registerDataSetObserver(aObserver);
		}
		notifyDataSetChanged();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver pObserver) {
		super.registerDataSetObserver(pObserver);
		if (aObserverCount++ == 0 && aAdapter != null) {
			aAdapter.registerDataSetObserver(aObserver);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver pObserver) {
		super.unregisterDataSetObserver(pObserver);
		if (--aObserverCount == 0 && aAdapter != null) {
			aAdapter.unregisterDataSetObserver(aObserver);
		}
	}

	@Override
	public int getCount() {
		return aAdapter == null ? 0 : aAdapter.getCount();
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getItem(int pPosition) {
		return aAdapter == null ? null : (T) aAdapter.getItem(pPosition);
	}

	@Override
	public long getItemId(int pPosition) {
		return aAdapter == null ? -1 : aAdapter.getItemId(pPosition);
	}

	@Override
	public boolean hasStableIds() {
		return aAdapter != null && aAdapter.hasStableIds();
	}

	@Override
	public int getItemViewType(int pPosition) {
		return aAdapter == null ? 0 : aAdapter.getItemViewType(pPosition);
	}

	@Override
	public int getViewTypeCount() {
		return aAdapter == null ? 1 : aAdapter.getViewTypeCount();
	}

	@Override
	public boolean isEnabled(int pPosition) {
		return aAdapter != null && aAdapter.isEnabled(pPosition);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return aAdapter == null || aAdapter.areAllItemsEnabled();
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		return aAdapter.getView(pPosition, pConvertView, pParent);
	}

	@Override
	public View getDropDownView(int pPosition, View pConvertView, ViewGroup pParent) {
		return aAdapter.getDropDownView(pPosition, pConvertView, pParent);
	}

	@Override
	public View getPageView(int pPosition, View pOldView, ViewGroup pParent) {
		return aAdapter instanceof PageAdapter
				? ((PageAdapter) aAdapter).getPageView(pPosition, pOldView, pParent)
				: aAdapter.getView(pPosition, pOldView, pParent);
	}
}

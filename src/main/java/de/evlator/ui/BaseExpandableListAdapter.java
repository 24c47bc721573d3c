package de.evlator.ui;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * A BaseExpandableListAdapter over data that announces its changes through an observable. The
 * adapter watches that observable only while somebody watches the adapter:
 * {@link #startObserving()} runs when the first observer registers and {@link #stopObserving()}
 * when the last one leaves. Changes arrive as {@link #notifyDataSetChanged()}; subclasses may
 * register {@link #getSessionObserver()} with further observables in those two methods.
 */
public abstract class BaseExpandableListAdapter extends android.widget.BaseExpandableListAdapter {

	private final DataSetObservable aObservable;
	private final DataSetObserver aSessionObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	private int aObserverCount;

	/**
	 * @param pObservable announces changes of the data, may be null
	 */
	protected BaseExpandableListAdapter(DataSetObservable pObservable) {
		aObservable = pObservable;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver pObserver) {
		super.registerDataSetObserver(pObserver);
		if (aObserverCount++ == 0) {
			startObserving();
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver pObserver) {
		super.unregisterDataSetObserver(pObserver);
		if (--aObserverCount == 0) {
			stopObserving();
		}
	}

	protected DataSetObserver getSessionObserver() {
		return aSessionObserver;
	}

	/**
	 * The first observer registered; starts watching the data.
	 */
	protected void startObserving() {
		if (aObservable != null) {
			aObservable.registerObserver(aSessionObserver);
		}
	}

	/**
	 * The last observer left; stops watching the data.
	 */
	protected void stopObserving() {
		if (aObservable != null) {
			aObservable.unregisterObserver(aSessionObserver);
		}
	}
}

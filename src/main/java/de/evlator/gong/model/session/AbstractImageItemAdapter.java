package de.evlator.gong.model.session;

import android.database.DataSetObservable;

import de.evlator.gong.model.AbstractImageItem;

/**
 * Item adapter whose items carry ids: the item id of a row is the id of its item.
 */
public abstract class AbstractImageItemAdapter<T extends AbstractImageItem<?>> extends AbstractItemAdapter<T>
{
	protected AbstractImageItemAdapter(final AbstractSession pSession, final DataSetObservable pObservable)
	{
		super(pSession, pObservable);
	}

	@Override
	public long getItemId(final int pPosition)
	{
		return getItem(pPosition).getId();
	}
}

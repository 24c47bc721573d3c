/*
 * Forwards position lookups to a wrapped item adapter. getItemPosition yields -1 when the item is
 * null or no adapter is wrapped; otherwise it returns the wrapped adapter's answer.
 */
package de.evlator.gong.model.session;

import de.evlator.gong.model.AbstractItem;
import de.evlator.ui.util.WrappedAdapter;

/**
 * Helper class for all item adapters.
 */
public class AbstractWrappedItemAdapter<T extends AbstractItem<T>, U extends AbstractItemAdapter<T>> extends WrappedAdapter<T, U> {

    public AbstractWrappedItemAdapter() {
        super();
    }

    public AbstractWrappedItemAdapter(U adapter) {
        super(adapter);
    }

    public int getItemPosition(T item) {
        U adapter;
        return (item == null || (adapter = getAdapter()) == null) ? -1 : adapter.getItemPosition(item);
    }

}

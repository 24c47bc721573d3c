package de.evlator.gong.model.session;

import de.evlator.gong.model.AbstractImageItem;

/**
 * Helper class for all item adapters.
 */
public class AbstractWrappedImageItemAdapter<T extends AbstractImageItem<T>, U extends AbstractImageItemAdapter<T>> extends AbstractWrappedItemAdapter<T, U> {

}

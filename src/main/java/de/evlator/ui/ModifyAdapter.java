package de.evlator.ui;

/**
 * An adapter whose items the user can add, remove and reorder (drag and drop). Items are given
 * either as objects or by id; each method returns true when the data changed, so the caller knows
 * whether to notify. While dragging, one item is marked as moving so its row can be drawn apart.
 */
public interface ModifyAdapter<T> {

	boolean addItem(long pId);

	boolean addItem(T pItem);

	boolean removeItem(long pId);

	boolean removeItem(T pItem);

	/**
	 * Moves the item to the given position (a packed position for expandable adapters).
	 */
	boolean sortItem(long pId, long pNewPosition);

	boolean sortItem(T pItem, long pNewPosition);

	boolean hasItem(long pId);

	/**
	 * @return the id of the moving item, or -1 when none
	 */
	long getMovingItemId();

	/**
	 * Marks the item with this id as moving; -1 clears the mark.
	 */
	boolean setMovingItem(long pId);

	/**
	 * Whether the items may be changed at all.
	 */
	default boolean isModifiable() {
		return true;
	}
}

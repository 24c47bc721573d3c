// Stand-in for the wheel picker library's wheel interface (com.androidqa); written from its one caller.
package com.androidqa;

/**
 * A wheel of items of which one is current.
 */
public interface IWheelView {

	void setViewAdapter(WheelViewAdapter pAdapter);

	WheelViewAdapter getViewAdapter();

	/**
	 * How many items the wheel shows at once; its height follows.
	 */
	void setVisibleItems(int pCount);

	void setOnScrollChangeListener(IOnScrollChangeListener pListener);

	void addClickingListener(OnWheelClickedListener pListener);

	/**
	 * @return the current item, -1 without items
	 */
	int getCurrentItem();

	/**
	 * Makes the item current; indexes out of range go to the first or last item.
	 */
	void setCurrentItem(int pIndex);

	int getItemCount();
}

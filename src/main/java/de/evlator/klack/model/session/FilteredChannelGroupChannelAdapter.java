/*
 * Wraps a ChannelGroupChannelAdapter and hides channels whose names do not contain every word of a
 * search text. setFilterText splits, sorts and deduplicates the lower-cased words, then triggers
 * notifyDataSetChanged, which rebuilds an index from filtered positions to positions in the
 * wrapped adapter. While no filter is set, aItemLength is -1 and every call passes straight
 * through. Otherwise each position-based call is translated through aItems.
 */
package de.evlator.klack.model.session;

import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.Channel;
import de.evlator.ui.util.WrappedAdapter;
import de.evlator.util.Helper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class FilteredChannelGroupChannelAdapter extends WrappedAdapter<Channel, ChannelGroupChannelAdapter> {
	
	private static final StringComparator COMPARATOR = new StringComparator();

	private String[] aFilterTexts;
	/**
	 * Only the first aItemLength entries are valid; the array is reused across filter runs.
	 */
	private int[] aItems = Helper.EMPTY_INT_ARRAY;
	private int aItemLength = -1;
	
	public FilteredChannelGroupChannelAdapter() {
		super();
	}
	
	public FilteredChannelGroupChannelAdapter(ChannelGroupChannelAdapter aAdapter) {
		super(aAdapter);
	}

	@Override
	public void notifyDataSetChanged() {
		if(null != aFilterTexts) {
			int myLength = 0;
			int myLength2 = super.getCount();
			// Example: with terms hd and news, a channel named News HD at wrapped position 4
			// passes, and 4 is stored in the next slot of aItems.
			for (int i=0;i<myLength2;i++) {
				String myTestText = super.getItem(i).getNameClean();

				// Check Filter
				if(null != myTestText && myTestText.length() > 0) {
					String myOriginal = myTestText.toLowerCase(Locale.GERMAN);
					int j=0;
					for (;j<aFilterTexts.length;j++) {
						// A term missing from the name stops the scan early, leaving j below the
						// term count.
						if (myOriginal.indexOf(aFilterTexts[j]) == -1) {
							break;
						}
					}
					if(j==aFilterTexts.length) {
						aItems = Helper.growAligned(aItems, myLength + 1);
						aItems[myLength++] = i;
					}
				}
			}
			
			aItemLength = myLength;
		}

		super.notifyDataSetChanged();
	}
	
	public int getRealPosition(int aPosition) {
		// Maps a filtered position to the wrapped adapter's position; in the example above,
		// filtered position 0 maps to wrapped 4.
		return aItemLength != -1 ? aItems[aPosition] : aPosition;
	}
	
	// BaseAdapter
	
	@Override
	public int getCount() {
		return aItemLength != -1 ? aItemLength : super.getCount();
	}
	
	@Override
	public Channel getItem(int aPosition) {
		return aItemLength != -1 ? super.getItem(aItems[aPosition]) : super.getItem(aPosition);
	}
	
	@Override
	public long getItemId(int aPosition) {
		return aItemLength != -1 ? super.getItemId(aItems[aPosition]) : super.getItemId(aPosition);
	}
	
	@Override
	public int getItemViewType(int aPosition) {
		return aItemLength != -1 ? super.getItemViewType(aItems[aPosition]) : super.getItemViewType(aPosition);
	}
	
	// PageAdapter
	
	@Override
	public View getPageView(int aPosition, View aConvertView, ViewGroup aParent) {
		return aItemLength != -1 ? super.getPageView(aItems[aPosition], aConvertView, aParent) 
				: super.getPageView(aPosition, aConvertView, aParent);
	}
	
	// ListAdapter
	
	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
		return aItemLength != -1 ? super.getView(aItems[aPosition], aConvertView, aParent) 
				: super.getView(aPosition, aConvertView, aParent);
	}
	
	@Override
	public View getDropDownView(int aPosition, View aConvertView, ViewGroup aParent) {
		return aItemLength != -1 ? super.getDropDownView(aItems[aPosition], aConvertView, aParent) 
				: super.getDropDownView(aPosition, aConvertView, aParent);
	}
	
	public void setFilterText(String aFilterText) {
		if(null == aFilterText) {
			if(null!=aFilterTexts) {
				aFilterTexts = null;
				aItemLength = -1;
				this.notifyDataSetChanged();
			}
		} else {
			// Runs of spaces count as one separator. Names and terms are both lower-cased with the
			// German locale, so the comparison is consistent.
			String[] myFilterTexts = aFilterText.toLowerCase(Locale.GERMAN).split(" +");
			if(null == myFilterTexts || 0 == myFilterTexts.length) {
				if(null != aFilterTexts) {
					aFilterTexts = null;
					aItemLength = -1;
					this.notifyDataSetChanged();
				}
			} else {
				// Sorting makes duplicates adjacent and makes word order irrelevant, so "news hd"
				// equals "hd news" in the unchanged check below.
				Arrays.sort(myFilterTexts, COMPARATOR);
				// UniquifyCheck
				int myDuplicates = 0;
				for(int i=1;i<myFilterTexts.length - myDuplicates;i++) {
					// A duplicate is removed by shifting the tail left one slot, and i steps back
					// to recheck the value now there. For example, a a b becomes a b b with one
					// duplicate, so only the first two entries count.
					if(myFilterTexts[i].equals(myFilterTexts[i-1])) {
						System.arraycopy(myFilterTexts, i + 1, myFilterTexts, i, myFilterTexts.length - i - 1 - myDuplicates);
						i--;
						myDuplicates++;
					}
				}
				
				// unchanged filter, nothing to do
				if(null != aFilterTexts && aFilterTexts.length == myFilterTexts.length - myDuplicates) {
					int i=0;
					for (;i<aFilterTexts.length;i++) {
						if (!aFilterTexts[i].equals(myFilterTexts[i])) {
							break;
						}
					}
					if(i==aFilterTexts.length) {
						return;
					}
				}
				// Any changed term set refilters from scratch.
				aFilterTexts = Helper.resize(myFilterTexts, myFilterTexts.length - myDuplicates);
				aItemLength = -1;
				this.notifyDataSetChanged();
			}
		}
	}
	
	private static class StringComparator implements Comparator<String> {
		@Override
		public int compare(String aObjectLeft, String aObjectRight) {
			return aObjectLeft.compareTo(aObjectRight);
		}
	}

}

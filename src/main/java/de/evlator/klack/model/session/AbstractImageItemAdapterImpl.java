/*
 * Binds image items into list rows and drop-down rows. Each row shows the item's clean name, and
 * normal rows also show a picture that Picasso loads asynchronously from the item's image file
 * name. The picture view's tag holds the pending ImageTarget, so a recycled row can cancel its
 * earlier request and a late bitmap for an item the row no longer shows is ignored. getSession
 * narrows the session to this package's Session.
 */
package de.evlator.klack.model.session;

import android.content.Context;
import android.database.DataSetObservable;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.evlator.app.ContextProvider;
import de.evlator.gong.model.AbstractImageItem;
import de.evlator.gong.model.session.AbstractImageItemAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

import evlator.klack.phone.R;

abstract class AbstractImageItemAdapterImpl<T extends AbstractImageItem<T>> extends AbstractImageItemAdapter<T> {

	AbstractImageItemAdapterImpl(AbstractSession aSession, DataSetObservable aObservable) {
		super(aSession, aObservable);
	}

	@Override
	public int getItemPosition(long aId) {
		// Ids are narrowed to int before the lookup, so only the low 32 bits of aId count.
		return AbstractImageItem.findItemPosition((int)aId, getItems());
	}

	@Override
	public View getView(int aPosition, View aView, ViewGroup aParent) {
		// A recycled row is rebound in place; only a missing one is inflated.
		if(null == aView) {
			aView = View.inflate(aParent.getContext(), R.layout.channel_item, null);
		}
		
		T myItem = getItem(aPosition);
		
		// Bild
		View myPic = aView.findViewById(de.gong.base.R.id.item_image);
		if(null != myPic) {
			// A recycled row may still have a download running for the item it showed before;
			// cancelling it stops that bitmap from landing on this row.
			if(myPic.getTag(de.gong.base.R.id.tag_image_target) instanceof ImageTarget) {
				ImageTarget myTarget = (ImageTarget)myPic.getTag(de.gong.base.R.id.tag_image_target);
				Picasso.get().cancelRequest(myTarget);
			}
			
			ImageTarget myTarget = new ImageTarget(myItem, myPic);
			// Storing the target in the tag keeps it reachable, since Picasso holds Target objects
			// only weakly. It also marks this target as the one request whose result this view
			// accepts.
			myPic.setTag(de.gong.base.R.id.tag_image_target, myTarget);
			myTarget.load();
		}
		
		// Name
		View myTitle = aView.findViewById(de.gong.base.R.id.item_title);
		// A null item shows as an empty title instead of failing.
		if(myTitle instanceof TextView) {
			((TextView)myTitle).setText(Helper.selectNotNull(new String[] {(null != myItem ? myItem.getNameClean() : ""), ""}));
		}
		
		// The bound item is kept on the row so callers can read it back from the view.
		aView.setTag(myItem);
		
		return aView;
	}
		
	@Override
	public View getDropDownView(int aPosition, View aView, ViewGroup aParent) {
		if(null == aView) {
			aView = View.inflate(aParent.getContext(), R.layout.dropdownimageitem, null);
		}
		
		T myItem = getItem(aPosition);
		// When the view already shows this exact item, rebinding is skipped; identity, not equals,
		// decides.
		if(aView.getTag() == myItem) {
			return aView;
		}
		
		// Bitmap
		View myPic = aView.findViewById(de.gong.base.R.id.item_image);
		// Drop-down rows get no picture here, so any drawable left from earlier use is cleared.
		if(myPic instanceof ImageView) {
			((ImageView)myPic).setImageDrawable(null);
		} else if(myPic instanceof ScaleFitImageView) {
			((ScaleFitImageView)myPic).setImageDrawable(null);
		}
		
		// Text
		TextView myTextView = ViewUtil.findViewByClass(aView, TextView.class);
		if(null != myTextView) {
			// Compound drawables are reset for the same reason before the text is set.
			myTextView.setCompoundDrawables(null, null, null, null);
			myTextView.setText(Helper.selectNotNull(new String[] {(null != myItem ? myItem.getNameClean() : ""), ""}));
		}
		
		aView.setTag(myItem);
		
		return aView;
	}

	protected Drawable getDrawable(Context aContext, T aItem) {
		return null;
	}
	
	@Override
	public Session getSession() {
		return (Session)super.getSession();
	}

	/**
	 * Picasso callback for one row's picture, bound to one item and one view.
	 */
	private static class ImageTarget implements Target {

		private final AbstractImageItem<?> aItem;
		private final View aView;
		
		ImageTarget(AbstractImageItem<?> aItem, View aView) {
			this.aItem = aItem;
			this.aView = aView;
		}
		
		void load() {
			Picasso.get().load(aItem.getImageFileName()).into(this);
		}

		@Override
		public void onPrepareLoad(Drawable paramDrawable) {}

		@Override
		public void onBitmapLoaded(Bitmap aBitmap, Picasso.LoadedFrom paramLoadedFrom) {
			// Only the target still stored in the view's tag may set the picture. If the row was
			// rebound meanwhile, its tag holds a newer target and this bitmap is dropped.
			if(this == aView.getTag(de.gong.base.R.id.tag_image_target)) {
				BitmapDrawable mydrw = new BitmapDrawable(ContextProvider.getAnyContext().getResources(), aBitmap);
				if(aView instanceof ImageView) {
					((ImageView)aView).setImageDrawable(mydrw);
				} else if(aView instanceof ScaleFitImageView) {
					((ScaleFitImageView)aView).setImageDrawable(mydrw);
				}
				
				// Clearing the tag marks the load as finished, so the next getView has nothing to
				// cancel.
				aView.setTag(de.gong.base.R.id.tag_image_target, null);
			}
		}

		@Override
		public void onBitmapFailed(Exception paramException, Drawable paramDrawable) {
			aView.setTag(de.gong.base.R.id.tag_image_target, null);
		}
		
	}

}

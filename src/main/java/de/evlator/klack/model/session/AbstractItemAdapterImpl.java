/*
 * Binds plain items to text-only rows. The row and drop-down layouts differ, but both show the
 * item's clean name and carry the item as their tag. getSession narrows the session to this
 * package's Session.
 */
package de.evlator.klack.model.session;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.gong.model.AbstractItem;
import de.evlator.gong.model.session.AbstractItemAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.Helper;

import evlator.klack.phone.R;

abstract class AbstractItemAdapterImpl<T extends AbstractItem<?>> extends AbstractItemAdapter<T> {

	AbstractItemAdapterImpl(AbstractSession aSession, DataSetObservable aDataSetObservable) {
        super(aSession, aDataSetObservable);
	}

    @Override
    public View getView(int aPosition, View aView, ViewGroup aParent) {
        if(null == aView) {
            aView = View.inflate(aParent.getContext(), R.layout.item, null);
        }

        // Unlike the image adapter, this code dereferences the item without a null check, so
        // getItem must return an item for every valid position.
        T myItem2 = getItem(aPosition);
        View myTitleView = aView.findViewById(de.gong.base.R.id.item_title);
        if(myTitleView instanceof TextView) {
            ((TextView)myTitleView).setText(Helper.selectNotNull(new String[] {myItem2.getNameClean(), ""}));
        }

        aView.setTag(myItem2);

        return aView;
    }

    @Override
    public View getDropDownView(int aPosition, View aView, ViewGroup aParent) {
        // Inflating the drop-down layout first means getView, which only inflates when given null,
        // binds into this layout instead of the row layout.
        if(null == aView) {
            aView = View.inflate(aParent.getContext(), R.layout.dropdownitem, null);
        }

        return this.getView(aPosition, aView, aParent);
    }

    @Override
    public Session getSession() {
        return (Session) super.getSession();
    }
}

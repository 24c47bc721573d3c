package de.evlator.klack.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import de.evlator.klack.model.session.Session;

/**
 * The search form's channel group choice (R.id.searchChannelGroup): the session's current channel groups with
 * the "all" group (id 0) first. The adapter follows the switch between main and own groups.
 */
public class ChannelGroupSpinner extends Spinner {

	public ChannelGroupSpinner(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		if (!isInEditMode()) {
			setAdapter(Session.getInstance().getCurrentAllChannelGroupAdapter());
		}
	}
}

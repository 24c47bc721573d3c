/*
 * Supplies eight help pages, each built from a title, a description and an image. All three are
 * taken by position from parallel resource-id tables. The constructor loads all texts once, and in
 * descriptions that contain a '++' or '--' marker it covers the marker with a scaled add or delete
 * icon. getView fills a new or reused page view and shows the button only on the last page, where
 * a click is passed to the hosting AbstractActivity.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evlator.klack.app.AbstractActivity;
import de.evlator.util.Helper;

import evlator.klack.phone.R;

public class HelpAdapter extends BaseAdapter {

	/**
	 * Loaded once per adapter, with indexes that match aTitleIds.
	 */
	private CharSequence[] aTitleSequences;
	private CharSequence[] aDescriptionSequences;

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Construction
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	public HelpAdapter(Context pContext) {
		Resources resources = pContext.getResources();
		
		int i;
		int idx;
		aTitleSequences = new CharSequence[aTitleIds.length];
		for (i=0; i<aTitleIds.length; i++) {
			aTitleSequences[i] = resources.getText(aTitleIds[i]);
		}
		
		aDescriptionSequences = new CharSequence[aDescriptionIds.length];
		for (i=0; i<aDescriptionIds.length; i++) {
			CharSequence text;
			aDescriptionSequences[i] = text = resources.getText(aDescriptionIds[i]);
			
			// a '++' or (when no '+' is present) a '--' is replaced by an icon
			int icon = 0;
			// Only the '+' that Helper.indexOf reports is checked. A single '+' there ends the
			// search, so no '--' is looked for in that text.
			if ((idx = Helper.indexOf(text, '+')) >= 0) {
				// The length check comes before reading the next char. For "Tap ++ now", idx is 4
				// and char 5 is '+', so the add icon is chosen.
				if ((idx + 1) != text.length() && text.charAt(idx + 1) == '+') {
					icon = de.gong.base.R.drawable.settings_child_add;
				}
			}
			else if ((idx = Helper.indexOf(text, '-')) >= 0 && (idx + 1) != text.length() && text.charAt(idx + 1) == '-') {
				icon = de.gong.base.R.drawable.settings_child_delete;
			}
			
			if (icon != 0) {
				// Styled text from getText may already be a SpannableStringBuilder and is then
				// reused; otherwise a copy is made so that a span can be set.
				SpannableStringBuilder builder = text instanceof SpannableStringBuilder ? (SpannableStringBuilder) text : new SpannableStringBuilder(text);
				// The span covers idx to idx+2, exactly the two marker characters, and the icon is
				// drawn in their place.
				builder.setSpan(new ImageSpan(pContext, icon), idx, idx+2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				aDescriptionSequences[i] = builder;
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Get Page Information Methods
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int getCount() {
		// The title table sets the page count. aImageIds and aDescriptionIds are indexed by the
		// same position, so all three tables must stay the same length.
		return aTitleIds.length;
	}

	@Override
	public Object getItem(int position) {
		// No item objects are exposed; callers work with the position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A null convertView gets a freshly inflated page; otherwise the passed view is
			// refilled.
			convertView = View.inflate(parent.getContext(), R.layout.frame_help_page, null);
		}
		((TextView) convertView.findViewById(de.gong.base.R.id.item_title)).setText(aTitleSequences[position]);
		((TextView) convertView.findViewById(de.gong.base.R.id.item_description)).setText(aDescriptionSequences[position]);
		((ImageView) convertView.findViewById(de.gong.base.R.id.item_image)).setImageResource(aImageIds[position]);
		
		// show the button only on the last page
		if (position == getCount() - 1) {
			// On the last page the button writes to the contact address through the hosting
			// AbstractActivity, as the side menu's contact button does.
			final TextView button = (TextView) convertView.findViewById(de.gong.base.R.id.item_button_1);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    Context context = v.getContext();
                    // The view's context may be a wrapper around the activity, so one level of
                    // ContextWrapper is unwrapped. If no AbstractActivity turns up, the click does
                    // nothing.
                    if (!(context instanceof AbstractActivity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
                    
                    if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).onMailToClicked(v, "mailto:contact@support.example");
                    }
                }
            });
		} else {
			// A reused view may come from the last page, so the button has to be hidden
			// explicitly.
			TextView button = (TextView) convertView.findViewById(de.gong.base.R.id.item_button_1);
			button.setVisibility(View.GONE);
		}

		return convertView;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Private Helpers
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final int[] aImageIds = {
		R.drawable.help_image_1,
		R.drawable.help_image_3,
		R.drawable.help_image_4,
		R.drawable.help_image_5,
		R.drawable.help_image_6,
		R.drawable.help_image_7,
		R.drawable.help_image_8,
		R.drawable.help_image_9,
	};

	/**
	 * Array order sets page order: entry i pairs with aTitleIds[i] and aImageIds[i].
	 */
	private static final int[] aDescriptionIds = {
		R.string.help_description_1,
		R.string.help_description_3,
		R.string.help_description_4,
		R.string.help_description_5,
		R.string.help_description_6,
		R.string.help_description_7,
		R.string.help_description_8,
		R.string.help_description_9,
	};

	private static final int[] aTitleIds = {
		R.string.help_title_1,
		R.string.help_title_3,
		R.string.help_title_4,
		R.string.help_title_5,
		R.string.help_title_6,
		R.string.help_title_7,
		R.string.help_title_8,
		R.string.help_title_9,
	};
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// ImageSpan
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static class ImageSpan extends android.text.style.ImageSpan {
		
		/**
		 * Cached after the first call, so the scaled bounds are computed once and reused on every
		 * later measure and draw.
		 */
		private Drawable aDrawable;

		// Constructors >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		
		public ImageSpan(Context pContext, int pResourceId) {
			super(pContext, pResourceId);
		}

		// Methods >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

		@Override
		public Drawable getDrawable() {
			
			if (aDrawable != null) return aDrawable;
			
			Drawable drawable = super.getDrawable();
			if (drawable != null) {
				// Scaled to 70% of the intrinsic size: a 24 by 24 icon gets bounds of 17 by 17
				// (16.8 rounded).
				drawable.setBounds(0, 0, Math.round(drawable.getIntrinsicWidth() * 0.7f), Math.round(drawable.getIntrinsicHeight() * 0.7f));
			}
			return aDrawable = drawable;
		}
	}
}

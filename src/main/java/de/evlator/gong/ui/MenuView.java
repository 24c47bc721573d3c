package de.evlator.gong.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import de.evlator.gong.base.R;
import de.evlator.gong.model.KlackViewEnum;

/**
 * A section of the side menu: the first child is its header, a tap on it folds the entries below in or out.
 * An entry whose android:tag names a KlackViewEnum value gets that value under R.id.klackViewTag, which the
 * screens read to open the view's screen (onNavigationItemClick) and to mark the entry of the current one.
 */
public class MenuView extends LinearLayout {

	private boolean mExpanded = true;

	public MenuView(Context context) {
		this(context, null);
	}

	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (i == 0) {
				child.setOnClickListener(v -> {
					if (mExpanded) {
						collapse();
					} else {
						expand();
					}
				});
			}
			final KlackViewEnum klackView = toKlackView(child.getTag());
			if (klackView != null) {
				child.setTag(R.id.klackViewTag, klackView);
			}
		}
	}

	private static KlackViewEnum toKlackView(Object tag) {
		if (tag instanceof String) {
			for (KlackViewEnum value : KlackViewEnum.values()) {
				if (value.name().equals(tag)) {
					return value;
				}
			}
		}
		return null;
	}

	public void expand() {
		setEntriesVisible(true);
	}

	public void collapse() {
		setEntriesVisible(false);
	}

	private void setEntriesVisible(boolean visible) {
		mExpanded = visible;
		for (int i = 1; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(visible ? VISIBLE : GONE);
		}
	}
}

package de.evlator.gong.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A broadcast's description on the detail screen. Collapsed it shows the first lines of the text without the
 * source credit at its end; expanded it shows the whole text with the credit.
 */
public class DetailTextView extends FrameLayout {

	private static final int COLLAPSED_LINES = 4;

	private final TextView mTextView;

	private CharSequence mText;

	private int mCreditStart = Integer.MAX_VALUE;

	private boolean mCollapsed = true;

	public DetailTextView(Context context) {
		this(context, null);
	}

	public DetailTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextView = new TextView(context, attrs);
		mTextView.setId(NO_ID);
		addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		show();
	}

	public CharSequence getText() {
		return mText;
	}

	public void setText(CharSequence text) {
		setText(text, Integer.MAX_VALUE);
	}

	/**
	 * @param creditStart where the source credit starts in text; Integer.MAX_VALUE when there is none
	 */
	public void setText(CharSequence text, int creditStart) {
		mText = text;
		mCreditStart = creditStart;
		show();
	}

	public boolean isCollapsed() {
		return mCollapsed;
	}

	public void setCollapsed(boolean collapsed) {
		if (mCollapsed != collapsed) {
			mCollapsed = collapsed;
			show();
		}
	}

	private void show() {
		CharSequence text = mText;
		if (text != null && mCollapsed && mCreditStart < text.length()) {
			// The blank lines before the credit go too.
			text = text.subSequence(0, mCreditStart);
			int end = text.length();
			while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
				end--;
			}
			text = text.subSequence(0, end);
		}
		mTextView.setMaxLines(mCollapsed ? COLLAPSED_LINES : Integer.MAX_VALUE);
		mTextView.setEllipsize(mCollapsed ? TextUtils.TruncateAt.END : null);
		mTextView.setText(text);
	}
}

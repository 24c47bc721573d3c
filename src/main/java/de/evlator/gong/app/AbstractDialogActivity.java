package de.evlator.gong.app;

/**
 * Base of the screens shown as a dialog over another screen. A non-cancelable one ignores back and outside
 * touches; it finishes only itself.
 */
public abstract class AbstractDialogActivity extends AbstractActivity {

	private boolean mCancelable = true;

	protected void setCancelable(boolean cancelable) {
		mCancelable = cancelable;
		setFinishOnTouchOutside(cancelable);
	}

	@Override
	public void onBackPressed() {
		if (mCancelable) {
			super.onBackPressed();
		}
	}
}

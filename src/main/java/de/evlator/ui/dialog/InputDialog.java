package de.evlator.ui.dialog;

import android.content.Context;
import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A {@link YesNoDialog} with a one-line text field below the message; {@link #getInput()} gives
 * what was typed, e.g. in onYesPressed.
 */
public abstract class InputDialog extends YesNoDialog {

	private EditText aInput;

	public InputDialog(Context pContext, int pTheme) {
		super(pContext, pTheme);
	}

	@Override
	void onCreateContent(LinearLayout pRoot) {
		aInput = new EditText(getContext());
		aInput.setSingleLine(true);
		aInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		pRoot.addView(aInput);
	}

	/**
	 * The typed text; empty before the dialog was shown.
	 */
	public CharSequence getInput() {
		if (aInput == null) {
			return "";
		}
		final Editable tText = aInput.getText();
		return tText == null ? "" : tText;
	}
}

package de.evlator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import evlator.klack.base.R;

/**
 * A question with yes and no buttons. Subclasses answer through {@link #onYesPressed()} and
 * {@link #onNoPressed()}; either button closes the dialog first. The content is built in code; the
 * message and the buttons carry the popupdialog ids, so subclasses can find and relabel them in
 * onCreate after calling super.
 */
public abstract class YesNoDialog extends Dialog {

	private CharSequence aTitle;
	private CharSequence aMessage;
	private TextView aTitleView;
	private TextView aMessageView;

	public YesNoDialog(Context pContext, int pTheme) {
		super(pContext, pTheme);
	}

	public abstract void onYesPressed();

	/**
	 * Called when no was pressed. Nothing happens by default.
	 */
	public void onNoPressed() {
	}

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final Context tContext = getContext();
		final int tPad = dp(16);
		final LinearLayout tRoot = new LinearLayout(tContext);
		tRoot.setOrientation(LinearLayout.VERTICAL);
		tRoot.setPadding(tPad, tPad, tPad, tPad / 2);

		aTitleView = new TextView(tContext);
		aTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		aTitleView.setPadding(0, 0, 0, tPad / 2);
		tRoot.addView(aTitleView);

		aMessageView = new TextView(tContext);
		aMessageView.setId(R.id.popupdialog_message);
		aMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tRoot.addView(aMessageView);

		onCreateContent(tRoot);

		final LinearLayout tButtons = new LinearLayout(tContext);
		tButtons.setOrientation(LinearLayout.HORIZONTAL);
		tButtons.setPadding(0, tPad, 0, 0);
		tButtons.addView(createButton(R.id.popupdialog_button_no, "Nein", new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				dismiss();
				onNoPressed();
			}
		}), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		tButtons.addView(createButton(R.id.popupdialog_button_yes, "Ja", new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				dismiss();
				onYesPressed();
			}
		}), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		tRoot.addView(tButtons);

		setContentView(tRoot);
		updateTexts();
	}

	/**
	 * Adds views between the message and the buttons; none by default.
	 */
	void onCreateContent(LinearLayout pRoot) {
	}

	@Override
	public void setTitle(CharSequence pTitle) {
		aTitle = pTitle;
		updateTexts();
	}

	public void setMessage(CharSequence pMessage) {
		aMessage = pMessage;
		updateTexts();
	}

	final int dp(float pDp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pDp, getContext().getResources().getDisplayMetrics()));
	}

	private Button createButton(int pId, CharSequence pText, View.OnClickListener pListener) {
		final Button tButton = new Button(getContext());
		tButton.setId(pId);
		tButton.setText(pText);
		tButton.setOnClickListener(pListener);
		return tButton;
	}

	private void updateTexts() {
		if (aTitleView != null) {
			aTitleView.setText(aTitle);
			aTitleView.setVisibility(aTitle == null || aTitle.length() == 0 ? View.GONE : View.VISIBLE);
		}
		if (aMessageView != null) {
			aMessageView.setText(aMessage);
			aMessageView.setVisibility(aMessage == null || aMessage.length() == 0 ? View.GONE : View.VISIBLE);
		}
	}
}

/*
 * Login screen: wires the forgot-password, login, disclaimer and register controls, fills in the
 * stored username and masks a stored password with fixed placeholder text. The static createIntent
 * returns the target itself when a session exists, otherwise a login Intent that carries the
 * target. The overridden startActivityForResult finishes this screen whenever it moves to another
 * component, except the login and register progress screens and the privacy-only info page, so the
 * login screen stays open behind those.
 */
package de.evlator.klack.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import de.evlator.gong.app.LoginProgressActivity;
import de.evlator.gong.app.RegisterProgressActivity;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.model.session.Session;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.TextWatcherAdapter;
import de.evlator.util.Helper;

import evlator.klack.phone.R;

public class LoginActivity extends AbstractActivity {

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		setupLayout(R.layout.navigation_top_login, R.layout.mainframe_login);
		setNavigationItemSelected(getCurrentKlackView(), true, true);

		setPrimaryTitle("Login");

		final View forgotPassword = findViewById(R.id.forgotPassword);
		if (null != forgotPassword) {
			forgotPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View pView) {
					onForgotPassword(pView);
				}
			});
		}

		final View buttonSubmit = findViewById(R.id.myklackLoginSubmit);
		if (null != buttonSubmit) {
			buttonSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View pView) {
					onLoginSubmit(pView);
				}
			});
		}

		final View disclaimer = findViewById(R.id.disclaimer);
		if (null != disclaimer) {
			disclaimer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View pView) {onShowDisclaimer(pView);
				}
			});
		}

		final View registerSubmit = findViewById(R.id.myklackRegisterSubmit);
		if (null != registerSubmit) {
			registerSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View pView) {
					onRegisterSubmit(pView);
				}
			});
		}
		// Focuses the username field and opens the soft keyboard when the screen opens.
		final View username = findViewById(R.id.myklackLoginUsername);
		if(username != null) {
			username.requestFocusFromTouch();
			SoftInputUtil.showSoftKeyboard(username);
		}
		fill(findViewById(R.id.subframe_login));

		trackPageView("Login");
	}

	/**
	 * The real password is never put in the field; if one is stored, a 10-character placeholder is
	 * shown and aHasOldPassword is set.
	 */
	private void fill(final View pView) {
		((TextView)pView.findViewById(R.id.myklackLoginUsername)).setText(Helper.selectNotNull(Session.getInstance().getUsername(), ""));

		if (((CharSequence)Helper.selectNotNull(Session.getInstance().getPassword(), "")).length() > 0) {
			final TextView aTextView = ((TextView)pView.findViewById(R.id.myklackLoginPassword));

			aTextView.setText("0123456789");
			// On focus the placeholder is cleared and the watcher attached; on blur the watcher is
			// removed and the placeholder restored while aHasOldPassword holds.
			aTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				// Created once on first focus and reused on later focus cycles.
				private TextWatcher aTextWatcher;

				@Override
				public void onFocusChange(final View pView, final boolean pHasFocus) {
					if (false == pHasFocus) {
						if (null != aTextWatcher) {
							((TextView)pView).removeTextChangedListener(aTextWatcher);
						}

						if (aHasOldPassword) {
							((TextView)pView).setText("0123456789");
						}
					} else {
						if (aHasOldPassword) {
							((TextView)pView).setText("");

							if (null == aTextWatcher) {
								aTextWatcher = new TextWatcherAdapter() {
									@Override
									public void beforeTextChanged(final CharSequence pS, final int pStart, final int pCount, final int pAfter) {
										final TextView aTextView = (TextView)pView;
										aTextView.removeTextChangedListener(this);
										aTextView.setOnFocusChangeListener(null);

										aHasOldPassword = false;
									}
								};
							}
							((TextView)pView).addTextChangedListener(aTextWatcher);
						}
					}
				}
			});

			// Set after the listener is installed; the listener reads it only on later focus
			// events.
			aHasOldPassword = true;
		}
	}

	static Intent createIntent(final Context pContext) {
		return createIntent(pContext, (Intent)null);
	}

	/**
	 * With a session the target is returned as is, so createIntent(pContext) then returns null.
	 * Otherwise the target rides along as "loginTarget", and its "klackview" extra is copied only
	 * if present.
	 */
	static Intent createIntent(final Context pContext, final Intent pLoginTarget) {
		final AbstractSession aSession = AbstractSession.getInstance();
		if (aSession != null && aSession.hasSession()) return pLoginTarget;
		Intent aIntent = createIntent(pContext, LoginActivity.class, false);

		if (pLoginTarget != null) {
			aIntent.putExtra("loginTarget", pLoginTarget);
			if (pLoginTarget.hasExtra("klackview")) aIntent.putExtra("klackview", pLoginTarget.getIntExtra("klackview", -1));
		}

		return aIntent;
	}

	@Override
	public void startActivityForResult(final Intent pIntent, final int pRequestCode, final Bundle pOptions) {
		final ComponentName COMPONENT = pIntent.getComponent();

		if ((COMPONENT != null) &&
				!LoginProgressActivity.class.getName().equals(COMPONENT.getClassName()) &&
						!RegisterProgressActivity.class.getName().equals(COMPONENT.getClassName()) &&
								!InfoActivity.isDisclaimerOnly(pIntent)) {
			finish();
		}

		super.startActivityForResult(pIntent, pRequestCode, pOptions);
	}
}

/*
 * Shows either the imprint or the data-privacy page in a WebView, chosen by an int extra on the
 * activity's Intent. Static helpers build Intents for each tab with an "only" flag, and
 * isDisclaimerOnly recognises the privacy variant so LoginActivity can stay open behind it.
 * onRefresh swaps in the web view frame when needed, loads the page URL, records a page view and
 * marks the navigation items and tab strip. The tab handlers rewrite the extra and call doRefresh,
 * so all page changes go through onRefresh.
 */
package de.evlator.klack.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import de.evlator.gong.cmp.CMPWrapper;
import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.klack.model.AppConfig;
import de.evlator.ui.util.ViewUtil;

import evlator.klack.phone.R;

public class InfoActivity extends AbstractActivity {

	private static final String EXTRA_SELECTED_TAB = "infoTab";

	private static final String EXTRA_SELECTED_TAB_ONLY = "infoTabOnly";

	/**
	 * Tab ids stored in EXTRA_SELECTED_TAB; 0, the read default in onRefresh, selects neither.
	 */
	private static final int TAB_DATA_PRIVACY = 2;

	private static final int TAB_IMPRINT = 1;

	static Intent createDisclaimerOnlyIntent(final Context pContext) {
		final Intent INFO_ACTIVITY = AbstractActivity.createIntent(pContext, InfoActivity.class);

		INFO_ACTIVITY.putExtra(EXTRA_SELECTED_TAB, TAB_DATA_PRIVACY);
		INFO_ACTIVITY.putExtra(EXTRA_SELECTED_TAB_ONLY, true);

		return INFO_ACTIVITY;
	}

	/**
	 * True only if every condition holds: component class is InfoActivity, both extras are
	 * present, the tab is privacy and the flag is true. An Intent without a component gives false.
	 */
	static boolean isDisclaimerOnly(final Intent pIntent) {
		final ComponentName COMPONENT = pIntent.getComponent();

		return (COMPONENT != null)
			&& InfoActivity.class.getName().equals(COMPONENT.getClassName())
			&& pIntent.hasExtra(EXTRA_SELECTED_TAB)
			&& pIntent.hasExtra(EXTRA_SELECTED_TAB_ONLY)
			&& (pIntent.getIntExtra(EXTRA_SELECTED_TAB, 0) == TAB_DATA_PRIVACY)
			&& pIntent.getBooleanExtra(EXTRA_SELECTED_TAB_ONLY, false);
	}

	static Intent createImprintIntent(final Context pContext) {
		final Intent INFO_ACTIVITY = AbstractActivity.createIntent(pContext, InfoActivity.class);

		INFO_ACTIVITY.putExtra(EXTRA_SELECTED_TAB, TAB_IMPRINT);
		INFO_ACTIVITY.putExtra(EXTRA_SELECTED_TAB_ONLY, true);

		return INFO_ACTIVITY;
	}

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		// -1 installs no main frame yet; onRefresh adds the web view frame.
		setupLayout(R.layout.navigation_top_simple, -1);
		setNavigationItemSelected(getCurrentKlackView(), true, true);
	}

	public void onRefresh() {
		super.onRefresh();

		// An unknown or missing tab leaves currentView at NONE: nothing loads, both navigation
		// items are deselected and the tab strip is untouched.
		final int selectedTab = getIntent().getIntExtra(EXTRA_SELECTED_TAB, 0);
		int currentView = SCREEN_TYPE_NONE;

		if (selectedTab == TAB_IMPRINT) {
			// The layout is rebuilt only when the web view frame is not already shown, so
			// switching tabs reuses it; the title reset and scroll to top happen only on rebuild.
			if (!isOnScreen(evlator.klack.base.R.layout.subframe_webview)) {
				setupLayout(R.layout.navigation_top_simple, evlator.klack.base.R.layout.subframe_webview);

				setSecondaryTitle(null);
				ViewUtil.scrollToBegin(getMainFrame());
			}

			setPrimaryTitle(R.string.infoImprint);

			String url = AppConfig.getImprintUrl();
			// An empty or null imprint URL loads about:blank, so the page shown before is
			// replaced.
			if (TextUtils.isEmpty(url)) {
				url = "about:blank";
			}
			final View view = getMainFrame().findViewById(de.gong.base.R.id.webview);
			if (view instanceof WebView) {
				((WebView)view).loadUrl(url);
			}

			// The consent-button group belongs to the privacy tab and is hidden here.
			final View btnTOMsContainer = findViewById(evlator.klack.base.R.id.group_btn_privacy);
			if (null != btnTOMsContainer) {
				btnTOMsContainer.setVisibility(View.GONE);
			}

			trackPageView("Informationen/Impressum");

			currentView = SCREEN_TYPE_IMPRINT;
		} else if (selectedTab == TAB_DATA_PRIVACY) {
			if (!isOnScreen(evlator.klack.base.R.layout.subframe_webview)) {
				setupLayout(R.layout.navigation_top_simple, evlator.klack.base.R.layout.subframe_webview);

				setSecondaryTitle(null);
				ViewUtil.scrollToBegin(getMainFrame());
			}

			setPrimaryTitle(R.string.infoDataPrivacy);

			final boolean hasSubscription = hasSubscription();

			final View view = getMainFrame().findViewById(de.gong.base.R.id.webview);
			final String url = AbstractAppConfig.getPrivacyUrl();
			// A null privacy URL loads nothing, leaving whatever the WebView showed before.
			if (view instanceof WebView && url != null) {
				((WebView)view).loadUrl(url);
			}

			final View btnTOMs = findViewById(evlator.klack.base.R.id.btn_privacy);
			if (btnTOMs != null) {
				btnTOMs.setOnClickListener( v -> CMPWrapper.showConsentToolSdk(InfoActivity.this));
			}

			final View btnTOMsContainer = findViewById(evlator.klack.base.R.id.group_btn_privacy);
			if (null != btnTOMsContainer) {
				// The consent button is shown only to users without a subscription.
				btnTOMsContainer.setVisibility((!hasSubscription) ? View.VISIBLE : View.GONE);
			}

			trackPageView("Informationen/Datenschutz");

			currentView = SCREEN_TYPE_PRIVACY;
		}

		setNavigationItemSelected(SCREEN_TYPE_IMPRINT, currentView == SCREEN_TYPE_IMPRINT, false);
		setNavigationItemSelected(SCREEN_TYPE_PRIVACY, currentView == SCREEN_TYPE_PRIVACY, false);
		// The page's tab strip marks the shown tab.
		if (currentView != SCREEN_TYPE_NONE) {
			findViewById(evlator.klack.base.R.id.tab_imprint).setSelected(currentView == SCREEN_TYPE_IMPRINT);
			findViewById(evlator.klack.base.R.id.tab_privacy).setSelected(currentView == SCREEN_TYPE_PRIVACY);
		}
	}

	/**
	 * The refresh runs only when the tab really changes; the -1 default counts a missing extra as
	 * a change. hideFloating runs either way.
	 */
	public void onSelectTabImprint(final View pView) {
		if (getIntent().getIntExtra(EXTRA_SELECTED_TAB, -1) != TAB_IMPRINT) {
			getIntent().putExtra(EXTRA_SELECTED_TAB, TAB_IMPRINT);
			doRefresh();
		}

		hideFloating();
	}

	public void onSelectTabDataPrivacy(final View pView) {
		if (getIntent().getIntExtra(EXTRA_SELECTED_TAB, -1) != TAB_DATA_PRIVACY) {
			getIntent().putExtra(EXTRA_SELECTED_TAB, TAB_DATA_PRIVACY);
			doRefresh();
		}

		hideFloating();
	}

	/**
	 * Maps the two info screen types onto tab switches; every other type goes to the superclass.
	 */
	public void onShowKlackView(final int pViewType) {
		if (pViewType == SCREEN_TYPE_IMPRINT) {
			onSelectTabImprint(null);
		} else if (pViewType == SCREEN_TYPE_PRIVACY) {
			onSelectTabDataPrivacy(null);
		} else {
			super.onShowKlackView(pViewType);
		}
	}

	/**
	 * Returns NONE, so onCreate marks no info item; onRefresh sets the imprint and privacy items.
	 */
	protected int getCurrentKlackView() {
		return SCREEN_TYPE_NONE;
	}

}

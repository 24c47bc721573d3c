/*
 * Shows the page given in the "url" extra in a web view, and finishes when there is no URL or the
 * page cannot be loaded.
 */
package de.evlator.gong.app;

import android.os.Bundle;
import android.view.View;

import de.evlator.gong.base.R;
import de.evlator.gong.ui.WebView;
import de.evlator.util.Helper;

public class InterstitialActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String url = Helper.selectNotEmpty(getIntent().getStringExtra("url"));
		if (url == null) {
			finish();
		} else {
			setContentView(R.layout.webview);
			View view = findViewById(R.id.webview);
			// If the layout has no webview id, the decor view is tried instead, and a
			// NullPointerException from getDecorView is ignored.
			if (view == null) {
				try {
					view = getWindow().getDecorView();
				} catch (final NullPointerException e) {
				}
			}
			if (view != null && !WebView.loadUrl(view, url)) {
				finish();
			}
		}
	}
}

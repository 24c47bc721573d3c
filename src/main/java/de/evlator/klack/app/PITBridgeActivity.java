/*
 * Activity with no UI that passes its launching URI, minus the first six characters, to the PIT
 * callback held by GenericWebViewClient, then finishes at once; with no callback it just finishes.
 */
package de.evlator.klack.app;

import android.os.Bundle;

import de.evlator.gong.ui.GenericWebViewClient;

public class PITBridgeActivity extends AbstractActivity {

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        final GenericWebViewClient.AbstractPITCallback _callback;

        _callback = GenericWebViewClient.getInstance().getPITCallback();
        if (_callback != null) {
            // forward PIT call
            _callback.onPITUrl(PITBridgeActivity.this, null, getIntent().getData().toString().substring(6));
        }

        // consume!
        finish();
    }

}

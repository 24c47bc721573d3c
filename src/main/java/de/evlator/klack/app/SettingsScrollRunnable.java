/*
 * Runnable that smooth-scrolls the given list to a fixed position when run. It keeps the activity,
 * list and position it was built with.
 */
package de.evlator.klack.app;

import android.widget.AbsListView;

class SettingsScrollRunnable implements Runnable {

    final SettingsActivity activity;
    final AbsListView adapterView;
    final int position;

    SettingsScrollRunnable(final SettingsActivity activity, final AbsListView adapterView, final int position) {
        this.activity = activity;
        this.adapterView = adapterView;
        this.position = position;
    }

    @Override
    public void run() {
        adapterView.smoothScrollToPosition(this.position);
    }
}

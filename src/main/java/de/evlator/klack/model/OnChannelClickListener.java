/*
 * Callback that receives the id of a channel the user clicked.
 */
package de.evlator.klack.model;

public interface OnChannelClickListener {
    
    void onChannelClicked(int pChannelId);
}

/*
 * Wraps an advertisement in a layout that takes over the back key so the hosting code can close
 * the ad. Back key events never reach the children or the default handling. On API 20 and above
 * they go to the listener set with setCloseListener, and on API 19 and below they are swallowed.
 */
package com.soltebex.views;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class MAdvertiseClosableContainer extends RelativeLayout {
	
	   @Override
	    public boolean dispatchKeyEvent(KeyEvent event) {
	        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

	            // On API 19 and below the back key is consumed without notifying the listener, so
	            // the ad cannot be closed this way.
	            if (android.os.Build.VERSION.SDK_INT <= 19) {
	                return true;
	            } else {
	                // The listener is optional; without one the back key is still consumed and
	                // nothing happens.
	                if (closeListener != null) {
	                    closeListener.onCloseClick();
	                }
	                return true;
	            }
	        }

	        // All other keys go through the normal RelativeLayout dispatch.
	        return super.dispatchKeyEvent(event);
	    }

	    
	    public interface MAdvertiseCloseListener {
	        void onCloseClick();
	    }
	    
	    private MAdvertiseCloseListener closeListener;
	    
	    public void setCloseListener(MAdvertiseCloseListener listener) {
	    	closeListener = listener;
	    }
	  
	    protected MAdvertiseClosableContainer(Context context) {
	    	super(context);
	    }
	    
	}

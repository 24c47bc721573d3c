/*
 * Interface for an understitial that receives a placeholder view with its size and a container.
 */
package de.evlator.gong.ads;

import android.view.View;
import android.view.ViewGroup;

public interface IUnderstitial {

	void setPlaceholderView(View view, int width, int height);
	void setUnderstitialContainer(ViewGroup container);
}

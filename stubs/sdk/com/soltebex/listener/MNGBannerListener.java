// Stand-in for the SolteBex (MAdvertise) ad SDK: banner callbacks.
package com.soltebex.listener;

import android.view.View;

import com.soltebex.util.MNGFrame;

public interface MNGBannerListener {

	void bannerDidLoad(View view, int error);

	void bannerDidFail(Exception e);

	void bannerResize(MNGFrame frame);
}

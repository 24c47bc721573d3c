// Stand-in for the SolteBex (MAdvertise) ad SDK: native ad callbacks.
package com.soltebex.listener;

import com.soltebex.MNGNativeObject;

public interface MNGNativeListener {

	void nativeObjectDidLoad(MNGNativeObject nativeObject);

	void nativeObjectDidFail(Exception e);
}

// Stand-in for the SolteBex (MAdvertise) ad SDK: banner refresh callbacks.
package com.soltebex.listener;

public interface MNGRefreshListener {

	void onRefreshSucceed();

	void onRefreshFailed(Exception e);
}

// Stand-in for the SolteBex (MAdvertise) ad SDK: the initialization callback the app registers.
package com.soltebex.listener;

public interface SolteBexSDKFactoryListener {

	void onSolteBexSDKFactoryDidFinishInitializing();

	void onSolteBexSDKFactoryDidResetConfig();

	void onSolteBexSDKFactoryDidFailInitialization(Exception e);
}

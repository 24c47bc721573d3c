/*
 * Builds a white, scrollable debug screen with a title and a text report saying which ad network
 * SDK classes can be loaded in this app and whether the analytics service is declared in the
 * manifest. The constructor builds the view tree through initView, which calls getAdNetworkStatus
 * once to fill the report. getAdNetworkStatus checks each network with MNGUtils.isClass and, for
 * some, asks the library for its version. isServiceAvailable asks the PackageManager whether
 * anything resolves for the analytics service intent.
 */
package com.soltebex.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amazon.device.ads.AdRegistration;
import com.ezeeworld.b4s.android.sdk.B4SSettings;
import com.flurry.android.FlurryAgent;
import com.soltebex.service.MNGAnalyticsService;
import com.soltebex.util.MNGUtils;
import com.umoove.all.UmooveEngine;

import java.util.List;

/**
 * Reads mContext and mCloseButton, which are inherited from the debug base view rather than
 * declared here.
 */
public class MAdvertiseSettingsView extends MAdvertiseBaseDebugView {

	private ScrollView mScrollView;
	private RelativeLayout mContentLayout;
	private TextView mTitle;
		
	public MAdvertiseSettingsView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Builds the tree as scroll view, then content layout, then close button, title and report;
	 * the content layout gets its params before it is added to the scroll view.
	 */
	private void initView(){
		mScrollView = new ScrollView(mContext);
		mScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	// With fillViewport the content layout is stretched to at least the scroll view's height,
    	// so the centred report sits in the middle of the screen even when it is short.
    	mScrollView.setFillViewport(true);
		
		mContentLayout = new RelativeLayout(mContext);
		mContentLayout.setBackgroundColor(Color.WHITE);
		
		// Added as the first child, so the title and report, added later, draw over it where they
		// overlap.
		mContentLayout.addView(mCloseButton);
		
		// init Title
		
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);		
		
		mTitle = new TextView(mContext);
		mTitle.setTextColor(Color.BLACK);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitle.setText("MAdvertise Mediation Settings");
		mTitle.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Gives 30dp of space above and below the title; the converted float is truncated by the
		// int cast.
		titleParams.setMargins(0, (int)MNGUtils.convertDpToPixel(30, mContext), 0, (int)MNGUtils.convertDpToPixel(30, mContext));
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mTitle.setLayoutParams(titleParams);
		mContentLayout.addView(mTitle);
		
		// init AdNetworks status
		
		TextView mTextDebug = new TextView(mContext);
		mTextDebug.setTextColor(Color.BLACK);
		mTextDebug.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTextDebug.setGravity(Gravity.CENTER);
		// The report text is computed once, when the view is built.
		mTextDebug.setText(getAdNetworkStatus());
		RelativeLayout.LayoutParams textDebugParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textDebugParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mTextDebug.setLayoutParams(textDebugParams);
		mContentLayout.addView(mTextDebug);
				
		mContentLayout.setLayoutParams(contentParams);

		mScrollView.addView(mContentLayout);
		addView(mScrollView);

	}

	/**
	 * Starts with a version header followed by two blank lines, then adds one line per network in
	 * a fixed order, reading either Ok or missing library; the analytics service adds a line only
	 * when it is not found.
	 */
	public String getAdNetworkStatus(){
		String status = "";
		
		status += "MAdvertise Sdk Version : 2.7.3\n\n\n";
		
		if(MNGUtils.isClass("com.smartadserver.android.library.SASBannerView")){
			status = status + "Smartadserver : Ok - version : 6.7.1\n";
		}else{
			status = status + "Smartadserver : missing library\n";
		}
		
		if(MNGUtils.isClass("com.google.android.gms.ads.doubleclick.PublisherAdView")){
			status = status + "DFP : Ok\n";
		}else{
			status = status + "DFP : missing library\n";
		}
		
		if(MNGUtils.isClass("com.facebook.ads.AdView")){
			status = status + "Facebook : Ok -version : 4.25.0\n";
		}else{
			status = status + "Facebook : missing library\n";
		}
		
		if(MNGUtils.isClass("com.retency.sdk.android.banner.AdView")){
			status = status + "Retency : Ok - version 6.1.0\n";
		}else{
			status = status + "Retency : missing library\n";
		}
		
		if(MNGUtils.isClass("com.amazon.device.ads.AdLayout")){
			// The library's own version getter runs only in the branch where its class check
			// passed, so a missing library is reported instead of being called into.
			status = status + "Amazon : Ok -version : " + AdRegistration.getVersion() + "\n";
		}else{
			status = status + "Amazon : missing library\n";
		}
		
		if (MNGUtils.isClass("com.flurry.android.ads.FlurryAdBanner")){
			status = status + "Flurry : Ok - version : " + FlurryAgent.getReleaseVersion() + "\n";
		}else{
			status = status + "Flurry : missing library\n";
		}
		
		if(MNGUtils.isClass("io.presage.Presage")){
			status = status + "Presage : Ok\n";
		}else{
			status = status + "Presage : missing library\n";
		}
		
		if(MNGUtils.isClass("com.ezeeworld.b4s.android.sdk.B4SSettings")){
			status = status + "B4S : Ok -version : " + B4SSettings.getSdkVersionName() + "\n";
		}else{
			status = status + "B4S : missing library\n";
		}
		
	 	if(MNGUtils.isClass("com.umoove.all.UmooveEngine")){
			status = status + "Umoove : Ok -version : " + UmooveEngine.getVersion() + "\n";
	 	}else{
			status = status + "Umoove : missing library\n";
	 	}

	 	
	 	// Nothing is appended when the service resolves, so its absence from the report means it
	 	// was found.
	 	if(!isServiceAvailable()){
	 		status = status + "MNGAnalyticsService : missing manifest declaration\n";
    	}
	 	
		return status;
	}
	
	/**
	 * Builds an explicit intent for MNGAnalyticsService and asks for every matching service with
	 * MATCH_ALL; a service missing from the manifest gives an empty list and false.
	 */
	public boolean isServiceAvailable() {
		
		List<ResolveInfo> info = mContext.getPackageManager().queryIntentServices(new Intent(mContext,MNGAnalyticsService.class),PackageManager.MATCH_ALL);
        return (info.size()>0);
	 }
	
}

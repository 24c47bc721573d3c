// Stand-in for the SolteBex (MAdvertise) ad SDK: base of its debug screens, a full-size layout
// with a close button that removes the screen from its parent.
package com.soltebex.views;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.RelativeLayout;

public class MAdvertiseBaseDebugView extends RelativeLayout {

	protected Context mContext;
	protected Button mCloseButton;

	public MAdvertiseBaseDebugView(Context context) {
		super(context);
		mContext = context;
		setBackgroundColor(Color.WHITE);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mCloseButton = new Button(context);
		mCloseButton.setText("X");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mCloseButton.setLayoutParams(params);
		mCloseButton.setOnClickListener(v -> {
			final ViewParent parent = getParent();
			if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(this);
		});
	}
}

/*
 * Stand-in for the APICloud engine (host program), which no registry serves: the engine's page on
 * an Activity. Its window, a RelativeLayout made the activity's content, holds the modules' views.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzkit.UZUtility;

public class UZWebView {

	private final Activity activity;
	private final RelativeLayout window;

	public UZWebView(Activity activity) {
		this.activity = activity;
		window = new RelativeLayout(activity);
		activity.setContentView(window);
		UZResourcesIDFinder.init(activity.getApplicationContext());
		UZUtility.init(activity.getApplicationContext());
	}

	public Activity getActivity() {
		return activity;
	}

	public RelativeLayout getWindow() {
		return window;
	}
}

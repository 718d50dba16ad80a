/*
 * Stand-in for the APICloud engine (host program), which no registry serves: the base of a module,
 * bound to the page that required it. The stand-in has one window, so fixedOn and fixed are taken
 * and not used.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {

	private final UZWebView webView;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public UZModule(UZWebView webView) {
		this.webView = webView;
	}

	public Activity activity() {
		return webView.getActivity();
	}

	public Context context() {
		return webView.getActivity();
	}

	public void runOnUiThread(Runnable action) {
		activity().runOnUiThread(action);
	}

	public void runOnUiThreadDelay(Runnable action, long delayMillis) {
		uiHandler.postDelayed(action, delayMillis);
	}

	/** widget://P is the app's asset widget/P, fs://P is P under the app's files folder. */
	public String makeRealPath(String path) {
		if (path.startsWith("widget://")) {
			return "file:///android_asset/widget/" + path.substring("widget://".length());
		}
		if (path.startsWith("fs://")) {
			return new File(context().getFilesDir(), path.substring("fs://".length())).getPath();
		}
		return path;
	}

	public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
		webView.getWindow().addView(view, params);
	}

	public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed) {
		insertViewToCurWindow(view, params);
	}

	public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed, boolean scrollable) {
		insertViewToCurWindow(view, params);
	}

	public void removeViewFromCurWindow(View view) {
		webView.getWindow().removeView(view);
	}

	protected void onClean() {
	}
}

/*
 * Converts the rect of a call's parameters from dp into pixel layout params and keeps the result
 * in one static field, so getRlpByCache returns what the latest getRlpByContext built, or null
 * before any call.
 */
package com.dorrobex.aplayer;

import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONObject;

/**
 * The player's place in the window. play reads it from the call's rect and keeps it, so the views
 * that leave full screen put the player back there.
 */
public class RectUtils {

	/**
	 * Shared by every caller and handed out as the same object, so a change made to the returned
	 * params also changes the cache.
	 */
	private static RelativeLayout.LayoutParams cachedRlp;

	/**
	 * rect {x, y, w, h} is in dp; a missing w or h fills the window.
	 */
	public static RelativeLayout.LayoutParams getRlpByContext(UZModuleContext moduleContext) {
		JSONObject rect = moduleContext.optJSONObject("rect");
		if (rect == null) {
			rect = new JSONObject();
		}
		int w = rect.has("w") ? UZUtility.dipToPix(rect.optInt("w")) : RelativeLayout.LayoutParams.MATCH_PARENT;
		int h = rect.has("h") ? UZUtility.dipToPix(rect.optInt("h")) : RelativeLayout.LayoutParams.MATCH_PARENT;
		cachedRlp = new RelativeLayout.LayoutParams(w, h);
		cachedRlp.leftMargin = UZUtility.dipToPix(rect.optInt("x"));
		cachedRlp.topMargin = UZUtility.dipToPix(rect.optInt("y"));
		return cachedRlp;
	}

	public static RelativeLayout.LayoutParams getRlpByCache() {
		return cachedRlp;
	}
}

/*
 * Stand-in for the APICloud engine (host program), which no registry serves: one JS call of the
 * page, its params and the page's callback.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

	/** The page's callback: err is null on success. */
	public interface Callback {
		void call(JSONObject ret, JSONObject err, boolean delete);
	}

	private final JSONObject params;
	private final Callback callback;

	public UZModuleContext(JSONObject params, Callback callback) {
		this.params = params;
		this.callback = callback;
	}

	public String optString(String name) {
		return params.optString(name);
	}

	public String optString(String name, String fallback) {
		return params.optString(name, fallback);
	}

	public int optInt(String name, int fallback) {
		return params.optInt(name, fallback);
	}

	public boolean optBoolean(String name, boolean fallback) {
		return params.optBoolean(name, fallback);
	}

	public JSONObject optJSONObject(String name) {
		return params.optJSONObject(name);
	}

	public void success(JSONObject ret, boolean delete) {
		callback.call(ret, null, delete);
	}

	public void error(JSONObject ret, JSONObject err, boolean delete) {
		callback.call(ret, err, delete);
	}
}

/*
 * Stand-in for the APICloud engine (host program), which no registry serves: finds the id of a
 * resource of the app's package by its name.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZResourcesIDFinder {

	private static Context context;

	public static void init(Context appContext) {
		context = appContext;
	}

	private static int find(String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getResLayoutID(String name) {
		return find(name, "layout");
	}

	public static int getResIdID(String name) {
		return find(name, "id");
	}

	public static int getResDrawableID(String name) {
		return find(name, "drawable");
	}

	public static int getResAnimID(String name) {
		return find(name, "anim");
	}
}

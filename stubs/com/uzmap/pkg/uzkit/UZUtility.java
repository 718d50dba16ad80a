/*
 * Stand-in for the APICloud engine (host program), which no registry serves: file and display
 * helpers for modules. A file:///android_asset/ path is read from the app's assets, any other as a
 * file.
 */
package com.uzmap.pkg.uzkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {

	private static final String ASSET = "file:///android_asset/";
	private static Context context;

	public static void init(Context appContext) {
		context = appContext;
	}

	private static InputStream open(String path) throws IOException {
		if (path.startsWith(ASSET)) {
			return context.getAssets().open(path.substring(ASSET.length()));
		}
		return new FileInputStream(path);
	}

	public static boolean assetFileExists(String path) {
		try (InputStream in = open(path)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static Bitmap getLocalImage(String path) {
		try (InputStream in = open(path)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	public static int dipToPix(int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}

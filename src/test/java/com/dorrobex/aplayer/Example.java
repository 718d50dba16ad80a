/*
 * main hands the script path to runScript, which reads the lines in order and after every step
 * drains the main looper and turns the device, so each call's posted work and orientation change
 * are done before the next line runs. turnDevice also serves APlayerModuleTest.waitFor, so tests
 * and scripts see the same rotation. The script ends with onClean, releasing whatever the calls
 * left open.
 */
package com.dorrobex.aplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the APICloud engine's part: a page on an Activity requires APlayerModule, and the script
 * named on the command line makes the page's calls, one a line:
 * NAME {json} calls jsmethod_NAME, whose callback prints NAME: ret [err];
 * wait MS lets MS of time pass; media MS makes the media that the device opens next last MS.
 * Robolectric is the device, so main runs the script through its test runner.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	public static void main(String[] args) {
		// Passed through a system property because JUnitCore creates the test instance itself;
		// args[0] must be given.
		System.setProperty("example.script", args[0]);
		Result result = JUnitCore.runClasses(Example.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Exit status 0 only when the script ran without a failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void runScript() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		APlayerModule module = new APlayerModule(new UZWebView(activity));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("example.script")))) {
			line = line.trim();
			// Blank lines and lines starting with # are skipped.
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// At most two parts, so spaces inside the JSON stay in the argument: "seekTo
			// {"process": 3000}" gives seekTo and the whole JSON.
			final String[] step = line.split("\\s+", 2);
			final String arg = step.length > 1 ? step[1] : "";
			if (step[0].equals("wait")) {
				shadowOf(Looper.getMainLooper()).idleFor(Long.parseLong(arg), TimeUnit.MILLISECONDS);
			} else if (step[0].equals("media")) {
				final int duration = Integer.parseInt(arg);
				// Applies to media opened after this line; the duration is captured when the line
				// runs.
				ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
			} else {
				// A call with no JSON gets {}; an error prints its whole object, not just its msg.
				UZModuleContext call = new UZModuleContext(new JSONObject(arg.isEmpty() ? "{}" : arg),
						(ret, err, delete) -> System.out.println(step[0] + ": " + ret + (err == null ? "" : " " + err)));
				// An unknown name throws NoSuchMethodException and fails the run; a method's own
				// exception arrives wrapped in InvocationTargetException.
				APlayerModule.class.getMethod("jsmethod_" + step[0], UZModuleContext.class).invoke(module, call);
			}
			shadowOf(Looper.getMainLooper()).idle();
			turnDevice(activity);
		}
		module.onClean();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device turns to the orientation that the activity requested. */
	static void turnDevice(Activity activity) {
		// Only a landscape or portrait request turns the device, and only when it differs; "+land"
		// and "+port" add to the current qualifiers.
		int requested = activity.getRequestedOrientation();
		int current = activity.getResources().getConfiguration().orientation;
		if (requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && current != Configuration.ORIENTATION_LANDSCAPE) {
			RuntimeEnvironment.setQualifiers("+land");
		} else if (requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && current != Configuration.ORIENTATION_PORTRAIT) {
			RuntimeEnvironment.setQualifiers("+port");
		}
	}
}

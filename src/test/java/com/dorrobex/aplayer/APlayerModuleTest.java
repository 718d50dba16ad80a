/*
 * Exercises APlayerModule on a Robolectric activity: each test calls jsmethod_ methods through
 * UZModuleContext objects whose callbacks append "name: ret" to one list, then asserts on that
 * list, on views found by resource name and on the MediaPlayer captured in setUp. Time moves only
 * when waitFor idles the main looper, which also turns the device to the requested orientation
 * through Example.turnDevice, so a step that posts work or changes orientation is followed by a
 * waitFor. The touch helpers stamp MotionEvents from one shared clock, so taps, double taps and
 * drags are told apart.
 */
package com.dorrobex.aplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Drives the module as the engine does: a page on an Activity, JS calls, and the viewer's taps. */
@RunWith(RobolectricTestRunner.class)
public class APlayerModuleTest {

	/**
	 * The media behind it comes from the provider set in setUp: 100000 ms long, which the controls
	 * show as 01:40.
	 */
	private static final String VIDEO = "http://127.0.0.1/video.mp4";
	/**
	 * Given in dp; at Robolectric's default density of 1 these come out as the pixel margins and
	 * size 10, 20, 300 and 200 that the tests assert.
	 */
	private static final String RECT = "\"rect\": {\"x\": 10, \"y\": 20, \"w\": 300, \"h\": 200}";

	private Activity activity;
	private UZWebView webView;
	private APlayerModule module;
	private MediaPlayer player;
	/**
	 * Every callback of every call in the test, in arrival order, as "name: ret" plus " msg" on
	 * error; last and count read it.
	 */
	private final List<String> callbacks = new ArrayList<String>();
	/**
	 * Shared clock for the touch helpers; it only grows, so each event is later than the one
	 * before.
	 */
	private long eventTime;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		webView = new UZWebView(activity);
		module = new APlayerModule(webView);
		// Every media source opens as 100000 ms long with no preparation delay, so one waitFor(0)
		// after play is enough to finish preparing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		// Points player at each MediaPlayer created, so after a second play it refers to the
		// newest one.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
	}

	private UZModuleContext call(final String name, String params) throws Exception {
		// The third callback argument is ignored; an error adds only its msg, giving e.g. "play:
		// {"status":false} " followed by the msg.
		return new UZModuleContext(new JSONObject(params),
				(ret, err, delete) -> callbacks.add(name + ": " + ret + (err == null ? "" : " " + err.optString("msg"))));
	}

	private UZModuleContext call(String name) throws Exception {
		return call(name, "{}");
	}

	private void listen(String... events) throws Exception {
		for (String event : events) {
			// Results from an event listener are filed as "event NAME", apart from the results of
			// ordinary calls.
			module.jsmethod_addEventListener(call("event " + event, "{\"name\": \"" + event + "\"}"));
		}
	}

	private String last(String name) {
		// Searches from the end for the newest entry; the ": " in the prefix keeps "event play"
		// from matching "event playEnd". Returns null when the name never called back.
		for (int i = callbacks.size() - 1; i >= 0; i--) {
			if (callbacks.get(i).startsWith(name + ": ")) {
				return callbacks.get(i).substring(name.length() + 2);
			}
		}
		return null;
	}

	private int count(String name) {
		int n = 0;
		for (String callback : callbacks) {
			n += callback.startsWith(name + ": ") ? 1 : 0;
		}
		return n;
	}

	private void waitFor(long ms) {
		// Advances the main looper's clock, then applies any orientation requested meanwhile and
		// idles again so the work posted by that configuration change runs too.
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
		Example.turnDevice(activity);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(String params) throws Exception {
		module.jsmethod_play(call("play", params));
		// APlayerAndroid.open posts setDataSource to the next looper turn and ShadowMediaPlayer
		// prepares after that, so without this idle the player would not be playing yet.
		waitFor(0);
	}

	private View view(String id) {
		return activity.findViewById(UZResourcesIDFinder.getResIdID(id));
	}

	private int visibility(String id) {
		return view(id).getVisibility();
	}

	private void touch(View v, int action, float x, float y) {
		// Down time 0 and event time from the shared clock; dispatch runs synchronously, so the
		// event can be recycled straight away.
		MotionEvent event = MotionEvent.obtain(0, eventTime, action, x, y, 0);
		v.dispatchTouchEvent(event);
		event.recycle();
	}

	private void tap(float x, float y) {
		// Down and up 50 ms apart, and a following tap's down 100 ms after this up, so two calls
		// in a row land close enough for the double-tap tests.
		eventTime += 100;
		touch(view("app_video_touch_area"), MotionEvent.ACTION_DOWN, x, y);
		eventTime += 50;
		touch(view("app_video_touch_area"), MotionEvent.ACTION_UP, x, y);
	}

	private void drag(View v, float x0, float y0, float x1, float y1) {
		// A full second after any earlier event, so a drag never joins a previous tap; five moves
		// 20 ms apart then reach (x1, y1) with no ACTION_UP, which release sends.
		eventTime += 1000;
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 5; i++) {
			eventTime += 20;
			touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
		}
	}

	private void release(View v, float x, float y) {
		eventTime += 20;
		touch(v, MotionEvent.ACTION_UP, x, y);
		// Idles so work done on lifting the finger, such as a seek, is applied before the test
		// checks.
		waitFor(0);
	}

	private int position() throws Exception {
		module.jsmethod_getCurrentPosition(call("getCurrentPosition"));
		// A failed call would leave currentPosition out of the JSON and make getInt throw.
		return new JSONObject(last("getCurrentPosition")).getInt("currentPosition");
	}

	private int iconOf(String id) {
		// The resource id the ImageView's drawable was built from, compared with getResDrawableID
		// in the tests.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	private boolean wakeLockHeld() {
		// Looks only at the most recent wake lock; when none was ever made it counts as not held.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		return lock != null && lock.isHeld();
	}

	private void writeImage(String name) throws Exception {
		// The source path is relative to the working directory, so tests using it must run from
		// the module root; copy throws if the target already exists.
		Files.copy(Paths.get("res/drawable/mo_aplayer_replay.png"), new File(activity.getFilesDir(), name).toPath());
	}

	@Test
	public void initShowsLogoAndBackgroundFromFiles() throws Exception {
		writeImage("logo.png");
		writeImage("bg.png");
		module.jsmethod_init(call("init", "{\"logo\": \"fs://logo.png\", \"background\": \"fs://bg.png\"}"));
		assertEquals("{\"status\":true}", last("init"));

		play("{\"url\": \"" + VIDEO + "\", \"isReplayView\": true}");
		assertEquals(View.VISIBLE, visibility("app_video_logoimagebar"));
		assertNotNull(((ImageView) view("app_video_logoimage")).getDrawable());
		assertTrue(view("app_video_replay").getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void initLogoAndBackgroundOverHttpShowAfterPlay() throws Exception {
		final byte[] png = Files.readAllBytes(Paths.get("res/drawable/mo_aplayer_replay.png"));
		// Port 0 lets the system pick a free port, read back below through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final CountDownLatch inWindow = new CountDownLatch(1);
		server.createContext("/", exchange -> {
			try {
				// Each request waits here until the latch is released after play, or 5 s at most,
				// so the images arrive only once the player view exists; an interrupt still sends
				// the response.
				inWindow.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			module.jsmethod_init(call("init", "{\"logo\": \"" + base + "/logo.png\", \"background\": \"" + base + "/bg.png\"}"));
			play("{\"url\": \"" + VIDEO + "\", \"isReplayView\": true}");
			waitFor(100);
			// The latch opens only after play and 100 ms of looper time, so no download can finish
			// before the view is laid out.
			inWindow.countDown();
			// Polls up to 100 times, sleeping 50 ms of real time for the downloads and then idling
			// the looper so their posted results run; about 5 s in all before the asserts decide.
			for (int i = 0; i < 100 && !(view("app_video_logoimagebar").getWidth() > 0
					&& view("app_video_replay").getBackground() instanceof BitmapDrawable); i++) {
				Thread.sleep(50);
				waitFor(20);
			}
		} finally {
			// stop(0) closes the server without waiting for open exchanges.
			server.stop(0);
		}
		// Laid out: a view set from another thread would leave the window waiting for a layout.
		assertTrue(view("app_video_logoimagebar").isShown() && view("app_video_logoimagebar").getWidth() > 0);
		assertTrue(view("app_video_replay").getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void playInsertsTheViewAtRectAndStartsPlaying() throws Exception {
		listen("play");
		play("{\"url\": \"" + VIDEO + "\", \"title\": \"first\", " + RECT + "}");
		assertEquals("{\"status\":true}", last("play"));
		// The player view is the window's only child, and its params come from the rect.
		assertEquals(1, webView.getWindow().getChildCount());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getWindow().getChildAt(0).getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(300, params.width);
		assertEquals(200, params.height);
		assertTrue(player.isPlaying());
		assertTrue(wakeLockHeld());

		// The first view and lock are kept to check that a second play replaces both rather than
		// adding a second view.
		View first = webView.getWindow().getChildAt(0);
		PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
		play("{\"url\": \"" + VIDEO + "\", \"title\": \"second\"}");
		// A second play releases the first wake lock and takes a new one.
		assertFalse(firstLock.isHeld());
		assertTrue(wakeLockHeld());
		assertEquals(1, webView.getWindow().getChildCount());
		assertTrue(first != webView.getWindow().getChildAt(0));
		assertEquals("second", ((TextView) view("app_video_filename")).getText().toString());
	}

	@Test
	public void playRejectsAnEmptyUrlAndMissingFiles() throws Exception {
		// Each rejection comes back through the callback with status false and a msg, and no view
		// is added.
		module.jsmethod_play(call("play", "{\"url\": \"\"}"));
		assertEquals("{\"status\":false} 视频地址不能为空", last("play"));
		module.jsmethod_play(call("play", "{\"url\": \"widget://missing.mp4\"}"));
		assertEquals("{\"status\":false} 播放文件不存在", last("play"));
		module.jsmethod_play(call("play", "{\"url\": \"fs://missing.mp4\"}"));
		assertEquals("{\"status\":false} 播放文件不存在", last("play"));
		assertEquals(0, webView.getWindow().getChildCount());
	}

	@Test
	public void callsBeforePlayFail() throws Exception {
		module.jsmethod_pause(call("pause"));
		module.jsmethod_start(call("start"));
		module.jsmethod_seekTo(call("seekTo"));
		module.jsmethod_getDuration(call("getDuration"));
		module.jsmethod_getCurrentPosition(call("getCurrentPosition"));
		module.jsmethod_full(call("full"));
		module.jsmethod_unfull(call("unfull"));
		module.jsmethod_isFullScreen(call("isFullScreen"));
		module.jsmethod_stop(call("stop"));
		module.jsmethod_setVolume(call("setVolume"));
		// One callback per call, each failing the same way: every method here needs play to have
		// run first.
		assertEquals(10, callbacks.size());
		for (String callback : callbacks) {
			assertTrue(callback, callback.endsWith("{\"status\":false} play接口未执行"));
		}
	}

	@Test
	public void liveStreamHidesTheSeekBarAndHasNoDuration() throws Exception {
		// An rtmp URL is treated as live: getDuration answers -1 and the seek bar stays gone even
		// while the controls are shown.
		play("{\"url\": \"rtmp://127.0.0.1/live\"}");
		module.jsmethod_getDuration(call("getDuration"));
		assertEquals("{\"status\":true,\"duration\":-1}", last("getDuration"));
		tap(100, 100);
		assertEquals(View.VISIBLE, visibility("app_video_bottom_box"));
		assertEquals(View.GONE, visibility("app_video_seekBar"));
	}

	@Test
	public void pauseAndStart() throws Exception {
		play("{\"url\": \"" + VIDEO + "\"}");
		module.jsmethod_pause(call("pause"));
		assertEquals("{\"status\":true}", last("pause"));
		assertFalse(player.isPlaying());
		// A second pause fails with a msg rather than succeeding quietly; start behaves the same
		// way below.
		module.jsmethod_pause(call("pause"));
		assertEquals("{\"status\":false} 已暂停", last("pause"));

		module.jsmethod_start(call("start"));
		assertEquals("{\"status\":true}", last("start"));
		assertTrue(player.isPlaying());
		module.jsmethod_start(call("start"));
		assertEquals("{\"status\":false} 已播放", last("start"));
	}

	@Test
	public void seekToMovesAndSendsOutOfRangeToTheStart() throws Exception {
		play("{\"url\": \"" + VIDEO + "\"}");
		// Each seek is followed by waitFor(0) so any posted work finishes before the position is
		// read.
		module.jsmethod_seekTo(call("seekTo", "{\"process\": 30000}"));
		waitFor(0);
		assertEquals(30000, position());
		// 200000 is past the 100000 ms media, and the position ends at 0 rather than at the end.
		module.jsmethod_seekTo(call("seekTo", "{\"process\": 200000}"));
		waitFor(0);
		assertEquals(0, position());
		module.jsmethod_seekTo(call("seekTo", "{\"process\": 30000}"));
		// No wait between the two seeks: ending at 0, not 30000, shows that -5 moves to the start
		// rather than being ignored.
		module.jsmethod_seekTo(call("seekTo", "{\"process\": -5}"));
		waitFor(0);
		assertEquals(0, position());
	}

	@Test
	public void durationAndPosition() throws Exception {
		play("{\"url\": \"" + VIDEO + "\"}");
		module.jsmethod_getDuration(call("getDuration"));
		assertEquals("{\"status\":true,\"duration\":100000}", last("getDuration"));
		// Playback started at 0 during play, so 3000 ms of looper time put the shadow's clock at
		// exactly 3000.
		waitFor(3000);
		assertEquals(3000, position());
	}

	@Test
	public void fullAndUnfull() throws Exception {
		listen("full", "unfull");
		play("{\"url\": \"" + VIDEO + "\", " + RECT + "}");
		module.jsmethod_full(call("full"));
		// waitFor(300) both lets the switch finish and turns the device to the requested
		// landscape.
		waitFor(300);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, webView.getWindow().getChildAt(0).getLayoutParams().width);
		assertEquals("{\"status\":true}", last("full"));
		assertEquals(1, count("event full"));
		module.jsmethod_isFullScreen(call("isFullScreen"));
		assertEquals("{\"status\":true}", last("isFullScreen"));
		module.jsmethod_full(call("full"));
		assertEquals("{\"status\":false} 已经进入全屏", last("full"));

		module.jsmethod_unfull(call("unfull"));
		waitFor(300);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// Leaving full screen puts back the 300 px width from the rect that play cached.
		assertEquals(300, webView.getWindow().getChildAt(0).getLayoutParams().width);
		assertEquals(1, count("event unfull"));
		module.jsmethod_isFullScreen(call("isFullScreen"));
		assertEquals("{\"status\":false}", last("isFullScreen"));
		module.jsmethod_unfull(call("unfull"));
		assertEquals("{\"status\":false} 已经退出全屏", last("unfull"));
	}

	@Test
	public void unfullAfterEnableFullClosesThePlayer() throws Exception {
		listen("playEnd");
		// enableFull starts the player already in landscape full screen, with no full call.
		play("{\"url\": \"" + VIDEO + "\", \"enableFull\": true, " + RECT + "}");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, webView.getWindow().getChildAt(0).getLayoutParams().width);

		module.jsmethod_unfull(call("unfull"));
		waitFor(300);
		// Here unfull closes the player: the view is removed, playEnd fires once and the wake lock
		// is released.
		assertEquals(0, webView.getWindow().getChildCount());
		assertEquals(1, count("event playEnd"));
		assertFalse(wakeLockHeld());
	}

	@Test
	public void stopClosesThePlayerAndRemovesTheView() throws Exception {
		play("{\"url\": \"" + VIDEO + "\"}");
		module.jsmethod_stop(call("stop"));
		waitFor(300);
		assertEquals("{\"status\":true}", last("stop"));
		assertEquals(0, webView.getWindow().getChildCount());
		// END is the shadow's state after release, so stop released the MediaPlayer.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertFalse(wakeLockHeld());
	}

	@Test
	public void setVolumeMapsPercentOntoTheMusicStream() throws Exception {
		AudioManager audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		play("{\"url\": \"" + VIDEO + "\"}");
		module.jsmethod_setVolume(call("setVolume", "{\"volume\": 50}"));
		assertEquals("{\"status\":true}", last("setVolume"));
		// The percent is scaled with integer division: were max 15, 50 would set 7.
		assertEquals(max * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Out-of-range percents clamp: 150 gives max and -3 gives 0.
		module.jsmethod_setVolume(call("setVolume", "{\"volume\": 150}"));
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		module.jsmethod_setVolume(call("setVolume", "{\"volume\": -3}"));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void toolbarButtonsFireTheirEventsInLandscapeWithPlanTwo() throws Exception {
		listen("download", "collection", "qingxidu", "xuanji");
		module.jsmethod_init(call("init", "{\"fullBtnPlan\": 2}"));
		play("{\"url\": \"" + VIDEO + "\"}");
		module.jsmethod_full(call("full"));
		waitFor(300);
		// After full screen has turned the device, this tap shows the toolbar whose four buttons
		// are checked.
		tap(100, 100);
		for (String button : new String[] {"download", "collection", "qingxidu", "xuanji"}) {
			View v = view("app_video_" + button);
			assertEquals(button, View.VISIBLE, v.getVisibility());
			v.performClick();
			assertEquals("{\"status\":true}", last("event " + button));
		}
		// With plan 2 in landscape the fullscreen button is hidden.
		assertEquals(View.GONE, visibility("app_video_fullscreen"));
	}

	@Test
	public void playButtonAndDoubleTapToggle() throws Exception {
		listen("play", "pause");
		play("{\"url\": \"" + VIDEO + "\"}");
		assertEquals(1, count("event play"));
		// The tap shows the controls; while playing, the play button carries the pause icon.
		tap(100, 100);
		assertEquals(UZResourcesIDFinder.getResDrawableID("mo_aplayer_nemediacontroller_pause"), iconOf("app_video_play"));

		view("app_video_play").performClick();
		assertFalse(player.isPlaying());
		assertEquals(1, count("event pause"));
		assertEquals(UZResourcesIDFinder.getResDrawableID("mo_aplayer_nemediacontroller_play"), iconOf("app_video_play"));

		// Two taps in quick succession resume playback and fire a second play event.
		tap(100, 100);
		tap(100, 100);
		assertTrue(player.isPlaying());
		assertEquals(2, count("event play"));
		assertEquals(UZResourcesIDFinder.getResDrawableID("mo_aplayer_nemediacontroller_pause"), iconOf("app_video_play"));
	}

	@Test
	public void fullScreenButtonTurnsTheScreenInLandscapeMode() throws Exception {
		listen("full", "unfull");
		play("{\"url\": \"" + VIDEO + "\", " + RECT + "}");
		// Without fullscreenMode the button's full screen requests landscape; pressing it again
		// restores portrait and the 300 px rect.
		view("app_video_fullscreen").performClick();
		waitFor(300);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(1, count("event full"));

		view("app_video_fullscreen").performClick();
		waitFor(300);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(300, webView.getWindow().getChildAt(0).getLayoutParams().width);
		assertEquals(1, count("event unfull"));
	}

	@Test
	public void fullScreenButtonFillsTheWindowInPortraitMode() throws Exception {
		listen("full", "unfull", "playEnd");
		// PORTRAIT fills the window without asking for an orientation, which is still UNSPECIFIED
		// after leaving full screen.
		play("{\"url\": \"" + VIDEO + "\", \"fullscreenMode\": \"PORTRAIT\", " + RECT + "}");
		view("app_video_fullscreen").performClick();
		waitFor(300);
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, webView.getWindow().getChildAt(0).getLayoutParams().width);
		assertEquals(1, count("event full"));
		view("app_video_fullscreen").performClick();
		waitFor(300);
		assertEquals(300, webView.getWindow().getChildAt(0).getLayoutParams().width);
		assertEquals(1, count("event unfull"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		play("{\"url\": \"" + VIDEO + "\", \"fullscreenMode\": \"PORTRAIT\", \"enableFull\": true}");
		// Counted before pressing, since replacing the first player may already have fired
		// playEnd, so only the button's effect is measured.
		int ends = count("event playEnd");
		// With enableFull in PORTRAIT mode the button closes the player at once: the view is gone
		// with no waitFor.
		view("app_video_fullscreen").performClick();
		assertEquals(0, webView.getWindow().getChildCount());
		assertEquals(ends + 1, count("event playEnd"));
	}

	@Test
	public void backButtonLeavesFullScreenOrTellsThePage() throws Exception {
		listen("backBtn", "unfull");
		play("{\"url\": \"" + VIDEO + "\", \"isBackBtn\": true, " + RECT + "}");
		// Outside full screen the back button only tells the page, through backBtn.
		view("app_video_exit").performClick();
		assertEquals(1, count("event backBtn"));

		module.jsmethod_full(call("full"));
		waitFor(300);
		// In full screen it leaves full screen instead, firing unfull and no second backBtn.
		view("app_video_exit").performClick();
		waitFor(300);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(1, count("event unfull"));
		assertEquals(1, count("event backBtn"));
	}

	@Test
	public void endOfMediaShowsReplayAndReplayPlaysAgain() throws Exception {
		listen("playEnd", "play");
		play("{\"url\": \"" + VIDEO + "\", \"isReplayView\": true}");
		// 100000 ms of looper time covers the whole media, so completion fires and playEnd is
		// reported.
		waitFor(100000);
		assertEquals(1, count("event playEnd"));
		assertEquals(View.VISIBLE, visibility("app_video_replay"));

		view("app_video_replay_icon").performClick();
		waitFor(0);
		assertEquals(View.GONE, visibility("app_video_replay"));
		assertTrue(player.isPlaying());
		// Only a lower bound is checked on play events after the replay.
		assertTrue(count("event play") >= 2);
	}

	@Test
	public void endOfMediaWithoutReplayViewShowsTheControls() throws Exception {
		listen("playEnd");
		play("{\"url\": \"" + VIDEO + "\"}");
		waitFor(100000);
		assertEquals(1, count("event playEnd"));
		assertEquals(View.GONE, visibility("app_video_replay"));
		assertEquals(View.VISIBLE, visibility("app_video_bottom_box"));
		// Without the replay view the controls are still up 5 s after the end.
		waitFor(5000);
		assertEquals(View.VISIBLE, visibility("app_video_bottom_box"));
	}

	@Test
	public void tapTogglesTheControlsWhichFollowPlaybackAndHideAfterTenSeconds() throws Exception {
		play("{\"url\": \"" + VIDEO + "\"}");
		tap(100, 100);
		assertEquals(View.VISIBLE, visibility("app_video_toolbar"));
		assertEquals(View.VISIBLE, visibility("app_video_bottom_box"));
		// The bottom box comes in with an animation attached.
		assertNotNull(view("app_video_bottom_box").getAnimation());
		waitFor(5500);
		// 5500 ms in, the label shows whole seconds, 00:05 of 01:40, and the bar 5, which is 5500
		// of 100000 as a percent rounded down.
		assertEquals("00:05/01:40", ((TextView) view("app_video_endTime")).getText().toString());
		assertEquals(5, ((SeekBar) view("app_video_seekBar")).getProgress());
		waitFor(4500);
		// 10 s after the tap in all, the bottom box is hidden.
		assertEquals(View.GONE, visibility("app_video_bottom_box"));

		tap(100, 100);
		tap(100, 100);
		assertEquals(View.GONE, visibility("app_video_toolbar"));
	}

	@Test
	public void seekBarShowsTheTargetWhileDraggingAndSeeksOnRelease() throws Exception {
		play("{\"url\": \"" + VIDEO + "\"}");
		tap(100, 100);
		// Lets the newly shown seek bar be laid out so its width is known.
		waitFor(100);
		SeekBar seekBar = (SeekBar) view("app_video_seekBar");
		// Track width without padding: the left padding is position 0, and half the track is 50%
		// of 100000 ms, i.e. 50000.
		int width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
		float half = seekBar.getPaddingLeft() + width / 2f;
		drag(seekBar, seekBar.getPaddingLeft(), 10, half, 10);
		// While dragging, the label shows the target time; the seek itself waits for release.
		assertEquals("00:50/01:40", ((TextView) view("app_video_endTime")).getText().toString());
		release(seekBar, half, 10);
		assertEquals(50000, position());
	}

	@Test
	public void swipesSeekAndSetVolumeAndBrightness() throws Exception {
		play("{\"url\": \"" + VIDEO + "\", " + RECT + "}");
		waitFor(100);
		View area = view("app_video_touch_area");
		// A 150 px drag to the right in the 300 px wide view shows +50s and a target of 00:50.
		drag(area, 50, 100, 200, 100);
		assertEquals(View.VISIBLE, visibility("app_video_fastForward_box"));
		assertEquals("+50s", ((TextView) view("app_video_fastForward")).getText().toString());
		assertEquals("00:50/", ((TextView) view("app_video_fastForward_target")).getText().toString());
		release(area, 200, 100);
		// At least 50000, since playback keeps running after the seek.
		assertTrue(position() >= 50000);
		waitFor(500);
		// The seek box hides again within 500 ms of lifting the finger.
		assertEquals(View.GONE, visibility("app_video_fastForward_box"));

		AudioManager audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
		// Volume starts at 0 so any rise comes from the swipe.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		// A 100 px upward swipe at x 50 changes volume; the same swipe at x 250 below changes
		// brightness instead.
		drag(area, 50, 190, 50, 90);
		assertEquals(View.VISIBLE, visibility("app_video_volume_box"));
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue(volume > 0);
		assertEquals(volume * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "%",
				((TextView) view("app_video_volume")).getText().toString());
		release(area, 50, 90);

		drag(area, 250, 190, 250, 90);
		assertEquals(View.VISIBLE, visibility("app_video_brightness_box"));
		float brightness = activity.getWindow().getAttributes().screenBrightness;
		assertTrue(brightness > 0.5f);
		// The brightness label is the window's screenBrightness as a whole percent.
		assertEquals((int) (brightness * 100) + "%", ((TextView) view("app_video_brightness")).getText().toString());
		release(area, 250, 90);
	}

	@Test
	public void bufferingShowsTheSpinnerAndSecondaryProgress() throws Exception {
		play("{\"url\": \"" + VIDEO + "\"}");
		// Reads the listener APlayerAndroid set in MediaPlayer's private field, to feed buffer
		// percentages directly.
		MediaPlayer.OnBufferingUpdateListener device = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		device.onBufferingUpdate(player, 40);
		// Below 100 percent the spinner shows and the secondary progress follows the percent; at
		// 100 the spinner hides.
		assertEquals(View.VISIBLE, visibility("app_video_loading"));
		assertEquals(40, ((SeekBar) view("app_video_seekBar")).getSecondaryProgress());
		device.onBufferingUpdate(player, 100);
		assertEquals(View.GONE, visibility("app_video_loading"));
	}

	@Test
	public void onCleanReleasesThePlayerAndClearsListeners() throws Exception {
		listen("play");
		play("{\"url\": \"" + VIDEO + "\"}");
		// onClean removes the view, releases the MediaPlayer and wake lock, and drops the
		// listeners added earlier.
		module.onClean();
		assertEquals(0, webView.getWindow().getChildCount());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertFalse(wakeLockHeld());

		play("{\"url\": \"" + VIDEO + "\"}");
		assertTrue(player.isPlaying());
		// Still 1 after a new play: the listener registered before onClean no longer fires.
		assertEquals(1, count("event play"));
	}
}

/*
 * Drives one on-screen video player for a hybrid web app. JavaScript calls play, which inflates a
 * layout, creates an APlayerAndroid on its TextureView and inserts the view into the page; pause,
 * start, seekTo, full, unfull, stop and setVolume then act on that player while the player and
 * view fields are non-null. Player callbacks (open success, buffering, completion) and touch
 * gestures update the overlay controls. A main-looper Handler runs the timed work: refreshing
 * progress each second, fading the controls out, applying a gesture seek and hiding the centre
 * boxes. Contexts registered through addEventListener are answered through the successPublic
 * helpers when buttons are tapped or playback changes, and onClean releases the player, wake lock
 * and views.
 */
package com.dorrobex.aplayer;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aplayer.APlayerAndroid;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The module itself listens for the player's open, buffer and completion callbacks and for the
 * control buttons' clicks. An instance holds at most one player at a time, because play tears down
 * any earlier one before creating the next.
 */
public class APlayerModule extends UZModule implements View.OnTouchListener, APlayerAndroid.OnBufferListener, APlayerAndroid.OnPlayCompleteListener, APlayerAndroid.OnOpenSuccessListener, View.OnClickListener {

	/**
	 * Message codes for handler. Because each code can be removed by itself, every timer can be
	 * reset without touching the others.
	 */
	private final int MESSAGE_SHOW_PROGRESS = 1;
	private final int MESSAGE_FADE_OUT = 2;
	private final int MESSAGE_SEEK_NEW_POSITION = 3;
	private final int MESSAGE_HIDE_CENTER_BOX = 4;
	/**
	 * Null until play runs and again after stop or onClean. Most jsmethod_ entry points test it
	 * together with mVideoView to decide whether play has run.
	 */
	private APlayerAndroid mPlayer = null;
	/**
	 * Whether the overlay controls count as visible. show and hide flip it, and the progress loop
	 * reschedules itself only while it is true.
	 */
	private boolean isShowing = false;
	/**
	 * Window brightness captured when a brightness drag starts; -1 means not yet captured.
	 * endGesture resets it, so each drag starts from the value current at that moment.
	 */
	private float brightness = -1;
	/**
	 * Stream volume captured when a volume drag starts, -1 until then; endGesture resets it.
	 */
	private int volume = -1;
	/**
	 * Target second of a horizontal-drag seek, or -1 when no seek is pending.
	 * MESSAGE_SEEK_NEW_POSITION applies it and clears it.
	 */
	private int newPosition = -1;
	private boolean isLive = false;
	/**
	 * Milliseconds the controls stay up after show(defaultTimeout) before MESSAGE_FADE_OUT hides
	 * them.
	 */
	private int defaultTimeout = 10 * 1000;
	/**
	 * When true, the seek bar seeks while the thumb moves and mutes the music stream during the
	 * drag; when false, it seeks once on release.
	 */
	private boolean instantSeeking = false;
	/**
	 * LANDSCAPE rotates the activity for full screen. PORTRAIT keeps the orientation and only
	 * enlarges the view, which is tracked by isPortraitFull.
	 */
	private String mFullscreenMode = "LANDSCAPE";
	private boolean isShowProcessView = true;
	private boolean isShowTimeLable = true;
	private boolean isOpenGesture = true;
	/**
	 * Used only in PORTRAIT mode; true while the view fills the window.
	 */
	private boolean isPortraitFull = false;
	
	/**
	 * Sets the window to a translucent pixel format on the UI thread and turns immersive layout
	 * off below API 21; jsmethod_init applies the same API floor to its own option.
	 */
	public APlayerModule(UZWebView webView) {
		super(webView);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
			}
		});
		
		if (Build.VERSION.SDK_INT < 21) {
			isImmerse = false;
		}
	}
	
	private UZModuleContext moduleEndPlayContext;
	private UZModuleContext modulePlayContext;
	private UZModuleContext modulePauseContext;
	private UZModuleContext moduleBackBtnContext;
	private UZModuleContext moduleDownloadContext;
	private UZModuleContext moduleCollectionContext;
	private UZModuleContext moduleQingxiduContext;
	private UZModuleContext moduleXuanjiContext;
	private UZModuleContext moduleFullContext;
	private UZModuleContext moduleUnfullContext;
	
	/**
	 * Keeps only the latest context for each event name and replaces any earlier one; unknown
	 * names are ignored. The successPublic helpers do nothing for a null context, so an event that
	 * was never registered is simply not reported.
	 */
	public void jsmethod_addEventListener(final UZModuleContext moduleContext){
		String name = moduleContext.optString("name");
		if (name.equals("playEnd")) {
			moduleEndPlayContext = moduleContext;
		} else if (name.equals("qingxidu")) {
			moduleQingxiduContext = moduleContext;
		} else if (name.equals("xuanji")) {
			moduleXuanjiContext = moduleContext;
		} else if (name.equals("download")) {
			moduleDownloadContext = moduleContext;
		} else if (name.equals("collection")) {
			moduleCollectionContext = moduleContext;
		} else if (name.equals("pause")) {
			modulePauseContext = moduleContext;
		} else if (name.equals("play")) {
			modulePlayContext = moduleContext;
		} else if (name.equals("backBtn")) {
			moduleBackBtnContext = moduleContext;
		} else if (name.equals("full")) {
			moduleFullContext = moduleContext;
		} else if (name.equals("unfull")) {
			moduleUnfullContext = moduleContext;
		}
	}
	
	/**
	 * When true, showBottomControl adds the status-bar height to the top toolbar in full screen.
	 * It is forced false below API 21.
	 */
	private boolean isImmerse = true;
	
	/**
	 * Seek bar progress is a 0–100 percentage of duration, and duration holds whole seconds.
	 */
	private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// isDragging stops setProgress from overwriting the thumb. The one-hour timeout keeps
			// the controls up for the whole drag.
			isDragging = true;
			show(3600000);
			handler.removeMessages(MESSAGE_SHOW_PROGRESS);
			if (instantSeeking)
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (!fromuser) {
				return;
			}

			// Worked example: duration 200 s and progress 25 give 50 s, so the label reads
			// 00:50/03:20. An instant seek then goes to 50000, because setPosition is given
			// milliseconds here.
			final int seekPosition = (int) (duration * progress * 1.0 / 100);
			String seekTime = generateTime(seekPosition);
			String totalTime = generateTime(duration);
			if (instantSeeking) {
				mPlayer.setPosition(seekPosition * 1000);
			}
			// Only the label changes during a drag; the thumb itself is the user's.
			videoEndTime.setText(seekTime + "/" + totalTime);
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			// Without instant seeking this is the only seek, using the same percentage formula on
			// the released thumb.
			if (!instantSeeking) {
				mPlayer.setPosition((int) (duration * bar.getProgress() * 1.0 / 100) * 1000);
			}
			show(defaultTimeout);
			handler.removeMessages(MESSAGE_SHOW_PROGRESS);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			isDragging = false;
			// The progress loop restarts a second later, after isDragging is cleared, so its first
			// refresh reads the position the seek produced.
			handler.sendEmptyMessageDelayed(MESSAGE_SHOW_PROGRESS, 1000);
		}
	};
	
	/**
	 * Bound to the main looper, so every message runs on the UI thread whichever thread posted it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_FADE_OUT:
				hide(false);
				break;
			case MESSAGE_SHOW_PROGRESS:
				setProgress();
				// The loop reschedules itself once a second only while the controls show and no
				// drag is in progress; show() starts it again.
				if (!isDragging && isShowing) {
					msg = obtainMessage(MESSAGE_SHOW_PROGRESS);
					sendMessageDelayed(msg, 1000);
					updatePausePlay();
				}
				break;
			case MESSAGE_SEEK_NEW_POSITION:
				// A gesture seek is skipped for live streams. newPosition holds seconds, hence the
				// conversion to milliseconds.
				if (!isLive && newPosition >= 0) {
					mPlayer.setPosition(newPosition * 1000);
					newPosition = -1;
				}
				break;
			case MESSAGE_HIDE_CENTER_BOX:
				// Posted 500 ms after a gesture ends, so the volume, brightness or seek box stays
				// on screen briefly.
				videoVolumeBox.setVisibility(View.GONE);
				videoBrightnessBox.setVisibility(View.GONE);
				videoFastForwardBox.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * Inflated layout inserted into the page. It is null before play, after stop, and after a
	 * full-screen exit that ends playback.
	 */
	private View mVideoView;
	private TextureView textureView;
	private RelativeLayout videoBottomBox;
	private RelativeLayout videoToolbar;
	private ImageView videoExit;
	private TextView videoFilename;
	private ImageView videoDownload;
	private ImageView videoCollection;
	private SeekBar seekBar;
	private TextView videoEndTime;
	private ImageView videoPlay;
	private ImageView videoFullscreen;
	private LinearLayout videoReplay;
	private ImageView videoReplayIcon;
	private ProgressBar videoLoading;
	private ImageView videoVolumeIcon;
	private LinearLayout videoBrightnessBox;
	private LinearLayout videoVolumeBox;
	private TextView videoVolume;
	private TextView videoBrightness;
	private RelativeLayout videoLogoImageBar;
	private ImageView videoLogoImage;
	private LinearLayout videoFastForwardBox;
	private TextView videoFastForward;
	private TextView videoFastForwardTarget;
	private TextView videoFastForwardAll;
	private TextView videoQingxidu;
	private TextView videoXuanji;

	/**
	 * Touch area that receives gestures once onOpenSuccess attaches the detector; its width and
	 * height turn drag distances into fractions.
	 */
	private View mRoot;
	/**
	 * Maximum of the music stream, used to scale both setVolume and the volume gesture.
	 */
	private int mMaxVolume;
	/**
	 * Resolved by init and read by play when it builds the overlay.
	 */
	private String logoimage;
	private String mBackgroundPath;
	private String mVideoPath;

	/**
	 * Position options from play, reused each time the view returns from full screen to the cached
	 * page rect.
	 */
	private boolean mFixed;
	private String mFixedOn;
	
	private boolean isDragging;
	/**
	 * Total length in whole seconds, set on open success; the seek bar listener works in these
	 * units.
	 */
	private int duration;
	/**
	 * Held from play until stop, onClean or a full-screen exit that ends playback.
	 */
	private PowerManager.WakeLock wakeLock;
	private AudioManager audioManager;
	
	private int fullBtnPlan = 1;//1, 底部全屏按钮只占据1个按钮位置;2,底部全屏按钮占据2个按钮位置
	private boolean isBackBtn = false;//竖屏时是否显示左上角的返回按钮
	private boolean isFullBtn = true;//是否显示底部的全屏操作按钮
	private boolean isHavingBtn = true;//是否在播放器中加载控制按钮界面
	private boolean isTopView = true;//是否显示顶部导航区
	private boolean enableFull = false;//是否直接全屏播放视频
	private boolean isReplayView = false;//是否显示重播区域
	
	@UzJavascriptMethod
	public void jsmethod_init(final UZModuleContext moduleContext){
		fullBtnPlan = moduleContext.optInt("fullBtnPlan", 1);
		isImmerse = moduleContext.optBoolean("isImmerse", true);
		if (Build.VERSION.SDK_INT < 21) {
			isImmerse = false;
		}
		
		String logoPath = moduleContext.optString("logo");
		if (!TextUtils.isEmpty(logoPath)) {
			if (!logoPath.startsWith("http://")) {
				logoimage = makeRealPath(logoPath);
			} else {
				logoimage = logoPath;
			}
		}
		String background = moduleContext.optString("background");
		if (!TextUtils.isEmpty(background)) {
			if (!background.startsWith("http://")) {
				mBackgroundPath = makeRealPath(background);
			} else {
				mBackgroundPath = background;
			}
		}
		successPublic(moduleContext);
	}
	
	/**
	 * Replaces any earlier player and view, reads every display option, builds the overlay and
	 * inserts it either full-window (enableFull) or at the page rect. Playback does not start
	 * here: onOpenSuccess calls play() once the open succeeds, so the reply here only means setup
	 * finished.
	 */
	public void jsmethod_play(final UZModuleContext moduleContext){
		String path = moduleContext.optString("url");
		String title = moduleContext.optString("title");
		if (TextUtils.isEmpty(path)) {
			errorPublic(moduleContext, -1, "视频地址不能为空");
			return;
		}
		
		if (path.startsWith("widget://")) {
			path = makeRealPath(path);
			if (!UZUtility.assetFileExists(path)) {
				errorPublic(moduleContext, -1, "播放文件不存在");
				return;
			}
		} else if (path.startsWith("fs://")) {
			path = makeRealPath(path);
			if (!fileIsExists(path)) {
				errorPublic(moduleContext, -1, "播放文件不存在");
				return;
			}
		}
		// Closing and destroying the old player first means a second play call switches media
		// instead of adding a player.
		if (mPlayer != null) {
			mPlayer.close();
			mPlayer.destroy();
			mPlayer = null;
		}
		if (mVideoView != null) {
			removeViewFromCurWindow(mVideoView);
			mVideoView = null;
		}
		// These flags are re-read on every play call, so omitted options fall back to their
		// defaults rather than keeping earlier values.
		enableFull = moduleContext.optBoolean("enableFull", false);
		isHavingBtn = moduleContext.optBoolean("defaultBtn", true);
		isTopView = moduleContext.optBoolean("isTopView", true);
		isFullBtn = moduleContext.optBoolean("isFullBtn", true);
		isBackBtn = moduleContext.optBoolean("isBackBtn", false);
		isReplayView = moduleContext.optBoolean("isReplayView", false);
		int startPosition = moduleContext.optInt("process", 0);
		
		//获取位置信息
		RelativeLayout.LayoutParams layoutParams = RectUtils.getRlpByContext(moduleContext);
		// An empty title falls back to the path itself.
		if (TextUtils.isEmpty(title)) {
			title = path;
		}
		mVideoPath = path;
		mFixedOn = moduleContext.optString("fixedOn");
		mFixed = moduleContext.optBoolean("fixed", true);
		
		mFullscreenMode = moduleContext.optString("fullscreenMode", "LANDSCAPE");
		if ("PORTRAIT".equals(mFullscreenMode)) {//当竖屏全屏时,底部全屏按钮占1个位置
			fullBtnPlan = 1;
		}
		isShowProcessView = moduleContext.optBoolean("isShowProcessView", true);
		isShowTimeLable = moduleContext.optBoolean("isShowTimeLable", true);
		isOpenGesture = moduleContext.optBoolean("isOpenGesture", true);
		
		// An explicit isLive option wins; otherwise checkIsLive decides from the URL. A live
		// stream cannot start at an offset.
		isLive = moduleContext.optBoolean("isLive", checkIsLive(path));
		if (startPosition > 0 && isLive) {
			startPosition = 0;
		}
		
		int layoutID = UZResourcesIDFinder.getResLayoutID("mo_aplayer_play_video");
		mVideoView = View.inflate(context(), layoutID, null);
		textureView = (TextureView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_view"));
		
		audioManager = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
		mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mPlayer = new APlayerAndroid();
		mPlayer.setOnOpenSuccessListener(this);
		mPlayer.setOnPlayCompleteListener(this);
		mPlayer.setOnBufferListener(this);
		mPlayer.setView(textureView);
		// The player is opened before the start position is set, and process is passed through in
		// the same units setPosition receives.
		mPlayer.open(mVideoPath);
		
		if (startPosition > 0 && !isLive) {
			mPlayer.setPosition(startPosition);
		}
		
		// 设置Cookie
		String cookie = moduleContext.optString("httpCookie");
		// 设置来源
		String referer = moduleContext.optString("httpReferer");
		// 设置自定义请求头
		String customHeaders = moduleContext.optString("httpCustomHeaders");
		// 设置UA
		String httpUserAgent = moduleContext.optString("httpUserAgent");
		// Each header option is applied only when non-empty, after open, through setConfig with
		// the ids shown.
		if (!TextUtils.isEmpty(cookie)) {
			mPlayer.setConfig(1105, cookie);
		}
		if (!TextUtils.isEmpty(referer)) {
			mPlayer.setConfig(1106, referer);
		}
		if (!TextUtils.isEmpty(customHeaders)) {
			mPlayer.setConfig(1107, customHeaders);
		}
		if (!TextUtils.isEmpty(httpUserAgent)) {
			mPlayer.setConfig(1108, httpUserAgent);
		}
		
		videoToolbar = (RelativeLayout) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_toolbar"));
		videoExit =  (ImageView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_exit"));
		videoFilename = (TextView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_filename"));//标题
		videoDownload = (ImageView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_download"));//缓存按键
		videoCollection = (ImageView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_collection"));//收藏按键
		
		seekBar = (SeekBar) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_seekBar"));
		// The listener is attached before any drag can happen; it reads mPlayer and duration.
		seekBar.setOnSeekBarChangeListener(mSeekListener);
		videoBottomBox = (RelativeLayout) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_bottom_box"));
		videoPlay = (ImageView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_play"));
		videoFullscreen = (ImageView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_fullscreen"));
		videoReplayIcon = (ImageView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_replay_icon"));//重播视图
		
		videoEndTime = (TextView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_endTime"));
		videoReplay = (LinearLayout) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_replay"));//重播界面
		// With the replay area disabled it is removed from layout. Otherwise its background alpha
		// is set to 80 on the 0–255 scale.
		if (isReplayView) {
			videoReplay.getBackground().setAlpha(80);//设置背景透明度
		} else {
			videoReplay.setVisibility(View.GONE);
		}
		
		videoLoading = (ProgressBar) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_loading"));
		videoVolumeIcon = (ImageView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_volume_icon"));
		videoBrightnessBox = (LinearLayout) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_brightness_box"));
		videoVolumeBox = (LinearLayout) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_volume_box"));
		videoVolume = (TextView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_volume"));
		videoBrightness = (TextView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_brightness"));
		videoFastForwardBox = (LinearLayout) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_fastForward_box"));
		videoFastForward = (TextView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_fastForward"));
		videoFastForwardTarget = (TextView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_fastForward_target"));
		videoFastForwardAll = (TextView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_fastForward_all"));
		videoQingxidu = (TextView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_qingxidu"));//清晰度
		videoXuanji = (TextView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_xuanji"));//选集
		
		videoLogoImageBar = (RelativeLayout) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_logoimagebar"));//logo区域
		videoLogoImage = (ImageView) mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_logoimage"));//logo图片
		
		mRoot = mVideoView.findViewById(UZResourcesIDFinder.getResIdID("app_video_touch_area"));
		// The shared onClick dispatches these four by view id. The next four only forward taps to
		// their registered event contexts.
		videoPlay.setOnClickListener(this);
		videoFullscreen.setOnClickListener(this);
		videoExit.setOnClickListener(this);
		videoReplayIcon.setOnClickListener(this);
		
		videoDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				successPublic(moduleDownloadContext);
			}
		});
		videoCollection.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				successPublic(moduleCollectionContext);
			}
		});
		videoQingxidu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				successPublic(moduleQingxiduContext);
			}
		});
		videoXuanji.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				successPublic(moduleXuanjiContext);
			}
		});
		videoFilename.setText(title);
		
		if (!TextUtils.isEmpty(mBackgroundPath)) {
			if (mBackgroundPath.startsWith("file:///android_asset/")) {
				Bitmap bitmap = UZUtility.getLocalImage(mBackgroundPath);
				if (bitmap != null) {
					Drawable drawable = new BitmapDrawable(context().getResources(), bitmap);
					videoReplay.setBackground(drawable);
				}
			} else if (mBackgroundPath.startsWith("http://")) {
				new Thread(new Runnable() {
					public void run() {
						Bitmap bitmap;
						try {
							// Any exception here, including one from a null byte array, is
							// swallowed and the background stays unchanged.
							byte[] bytes = UtilsZhaoFei.getImage(mBackgroundPath);
							bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
							final Drawable drawable = new BitmapDrawable(context().getResources(), bitmap);
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										videoReplay.setBackground(drawable);
									} catch (Exception e) {}
								}
							});
						} catch (Exception e) {
						}
					}
				}).start();
			} else {
				Bitmap bitmap = UZUtility.getLocalImage(mBackgroundPath);
				if (bitmap != null) {
					Drawable drawable = new BitmapDrawable(context().getResources(), bitmap);
					videoReplay.setBackground(drawable);
				}
			}
		}
		// The logo bar becomes visible only once a bitmap has actually been decoded.
		if (!TextUtils.isEmpty(logoimage)) {
			if (logoimage.startsWith("file:///android_asset/")) {
				Bitmap bitmap = UZUtility.getLocalImage(logoimage);
				if (bitmap != null) {
					videoLogoImage.setImageBitmap(bitmap);
					videoLogoImageBar.setVisibility(View.VISIBLE);
				}
			} else if (logoimage.startsWith("http://")) {
				new Thread(new Runnable() {
					public void run() {
						try {
							byte[] bytes = UtilsZhaoFei.getImage(logoimage);
							final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										videoLogoImage.setImageBitmap(bitmap);
										videoLogoImageBar.setVisibility(View.VISIBLE);
									} catch (Exception e) {}
								}
							});
						} catch (Exception e) {
						}
					}
				}).start();
			} else {
				Bitmap bitmap = UZUtility.getLocalImage(logoimage);
				if (bitmap != null) {
					videoLogoImage.setImageBitmap(bitmap);
					videoLogoImageBar.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// Direct full-screen play fills the window; PORTRAIT mode marks isPortraitFull instead of
		// rotating. Leaving this state later through unfull, the fullscreen button or the exit
		// button closes the player and fires playEnd instead of shrinking the view.
		if (enableFull) {
			if ("PORTRAIT".equals(mFullscreenMode)) {
				isPortraitFull = true;
			} else {
				activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.leftMargin = 0;
			params.topMargin = 0;
			insertViewToCurWindow(mVideoView, params);
		} else {
			if (mFixed) {
				insertViewToCurWindow(mVideoView, layoutParams, mFixedOn, mFixed);
			} else {
				insertViewToCurWindow(mVideoView, layoutParams, mFixedOn, mFixed, true);
			}
		}
		// The wake lock is held from here until stop, onClean or a full-screen exit that ends
		// playback.
		keepScreenOn(context(), true);
		successPublic(moduleContext);
	}

	
	@UzJavascriptMethod
	public void jsmethod_pause(UZModuleContext moduleContext){
		if (mVideoView == null || mPlayer == null) {
			errorPublic(moduleContext, -1, "play接口未执行");
		} else {
			if (mPlayer.getState() == 3) {// 已暂停
				errorPublic(moduleContext, -1, "已暂停");
			} else {
				mPlayer.pause();
				runOnUiThread(new Runnable() {  
					@Override
					public void run() {
						try {
							statusChange();
						} catch (Exception e) {}
					}
				});
				successPublic(moduleContext);
			}
		}
	}
	
	@UzJavascriptMethod
	public void jsmethod_start(UZModuleContext moduleContext){
		if (mVideoView == null || mPlayer == null) {
			errorPublic(moduleContext, -1, "play接口未执行");
		} else {
			if (mPlayer.getState() == 4) {// 正在播放
				errorPublic(moduleContext, -1, "已播放");
			} else {
				mPlayer.play();
				runOnUiThread(new Runnable() {  
					@Override
					public void run() {
						try {
							statusChange();
						} catch (Exception e) {}
					}
				});
				successPublic(moduleContext);
			}
		}
	}
	
	@UzJavascriptMethod
	public void jsmethod_seekTo(UZModuleContext moduleContext){
		if (mVideoView == null || mPlayer == null) {
			errorPublic(moduleContext, -1, "play接口未执行");
		} else {
			int process = moduleContext.optInt("process", 0);
			
			if (process > mPlayer.getDuration()) {
				process = 0;
			}
			process = process > 0 ? process : 0;
			mPlayer.setPosition(process);
			successPublic(moduleContext);
		}
	}
	
	@UzJavascriptMethod
	public void jsmethod_getDuration(UZModuleContext moduleContext){
		if (mVideoView == null || mPlayer == null) {
			errorPublic(moduleContext, -1, "play接口未执行");
		} else {
			int duration = mPlayer.getDuration();
			successPublic(moduleContext, "duration", isLive ? -1 : duration);
		}
	}
	
	@UzJavascriptMethod
	public void jsmethod_getCurrentPosition(UZModuleContext moduleContext){
		if (mVideoView == null || mPlayer == null) {
			errorPublic(moduleContext, -1, "play接口未执行");
		} else {
			int currentPosition = mPlayer.getPosition();
			successPublic(moduleContext, "currentPosition", currentPosition);
		}
	}
	
	@UzJavascriptMethod
	public void jsmethod_full(final UZModuleContext moduleContext){
		if (mVideoView == null || mPlayer == null) {
			errorPublic(moduleContext, -1, "play接口未执行");
		} else {
			if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				errorPublic(moduleContext, -1, "已经进入全屏");
				return;
			}
			activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			hide(false);
			
			removeViewFromCurWindow(mVideoView);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.leftMargin = 0;
			params.topMargin = 0;
			insertViewToCurWindow(mVideoView, params);
			runOnUiThreadDelay(new Runnable() {
				public void run() {
					successPublic(moduleContext);
					successPublic(moduleFullContext);
				}
			}, 300);
		}
	}
	
	@UzJavascriptMethod
	public void jsmethod_stop(final UZModuleContext moduleContext){
		if (mVideoView == null || mPlayer == null) {
			errorPublic(moduleContext, -1, "play接口未执行");
		} else {
			// Queued messages are dropped first because the progress and seek messages read mPlayer,
			// which is set to null below.
			handler.removeCallbacksAndMessages(null);
			mPlayer.close();
			mPlayer.destroy();
			removeViewFromCurWindow(mVideoView);
			mPlayer = null;
			mVideoView = null;
			enableFull = false;
			keepScreenOn(context(), false);
			runOnUiThreadDelay(new Runnable() {
				public void run() {
					successPublic(moduleContext);
				}
			}, 300);
		}
	}
	
	@UzJavascriptMethod
	public void jsmethod_isFullScreen(UZModuleContext moduleContext){
		if (mVideoView == null || mPlayer == null) {
			errorPublic(moduleContext, -1, "play接口未执行");
		} else {
			successPublic(moduleContext, getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	@UzJavascriptMethod
	public void jsmethod_unfull(final UZModuleContext moduleContext){
		if (mVideoView == null || mPlayer == null) {
			errorPublic(moduleContext, -1, "play接口未执行");
		} else {
			if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				errorPublic(moduleContext, -1, "已经退出全屏");
				return;
			}
			activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			hide(false);
			if (enableFull) {
				// mPlayer stays assigned here, but mVideoView is cleared, so later entry points
				// still report that play has not run.
				mPlayer.close();
				removeViewFromCurWindow(mVideoView);
				mVideoView = null;
				enableFull = false;
				keepScreenOn(context(), false);
				runOnUiThreadDelay(new Runnable() {
					public void run() {
						successPublic(moduleEndPlayContext);
					}
				}, 300);
			} else {//退出全屏
				removeViewFromCurWindow(mVideoView);
				// This call carries no rect, so the position comes from the cache.
				RelativeLayout.LayoutParams layoutParams = RectUtils.getRlpByCache();
				if (mFixed) {
					insertViewToCurWindow(mVideoView, layoutParams, mFixedOn, mFixed);
				} else {
					insertViewToCurWindow(mVideoView, layoutParams, mFixedOn, mFixed, true);
				}
			}
			
			runOnUiThreadDelay(new Runnable() {
				public void run() {
					successPublic(moduleContext);
					successPublic(moduleUnfullContext);
				}
			}, 300);
			
		}
	}
	
	@UzJavascriptMethod
	public void jsmethod_setVolume(UZModuleContext moduleContext){
		if (mVideoView == null || mPlayer == null) {
			errorPublic(moduleContext, -1, "play接口未执行");
		} else {
			int volume = moduleContext.optInt("volume", 0);
			volume = volume > 100 ? 100 : volume;
			volume = volume <= 0 ? 0 : volume;
			volume = (mMaxVolume * volume) / 100;
			volume = volume > mMaxVolume ? mMaxVolume : volume;
			volume = volume < 0 ? 0 : volume;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			successPublic(moduleContext);
		}
	}

	/**
	 * Attached to mRoot in onOpenSuccess. A drag chooses its meaning on its first scroll event and
	 * keeps it until the finger lifts: horizontal seeks, and vertical adjusts brightness on the
	 * right half or volume on the left. Every handler does nothing when the control layer is off,
	 * and does nothing useful while the player state is 0.
	 */
	public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Set by onDown and cleared by the first onScroll, so the axis and screen side are chosen
		 * once per drag.
		 */
		private boolean firstTouch;
		private boolean toSeek;
		private boolean brightnessControl;

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (!isHavingBtn) {
				return true;
			}
			if (mPlayer.getState() == 0) {
				return true;
			}
			doPauseResume();
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			if (!isHavingBtn) {
				return true;
			}
			if (mPlayer.getState() == 0) {
				return super.onDown(e);
			}
			firstTouch = true;
			return super.onDown(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!isHavingBtn) {
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
			if (!isOpenGesture) {
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
			if (mPlayer.getState() == 0) {
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
			// Deltas are measured from the gesture's down event, not from the previous scroll
			// step. Each percent is therefore the total drag so far, applied to the value captured
			// at gesture start.
			float mOldX = e1.getX(), mOldY = e1.getY();
			int windowWidth = context().getResources().getDisplayMetrics().widthPixels;
			float tempY = e2.getY();
			float tempX = e2.getX();

			float deltaY = mOldY - tempY;
			float deltaX = mOldX - tempX;

			if (firstTouch) {
				// Example: a first step with distanceX 12 and distanceY 5 chooses seeking; a tie
				// also chooses seeking.
				toSeek = Math.abs(distanceX) >= Math.abs(distanceY);
				// On a 1080-pixel-wide display, a drag that starts at x 700 controls brightness
				// and one that starts at x 300 controls volume.
				brightnessControl = mOldX > windowWidth * 0.5f;
				firstTouch = false;
			}
			if (toSeek) {
				if (!isLive) {
					// -deltaX is positive for a rightward drag, so dragging right seeks forward.
					onProgressSlide(-deltaX / mRoot.getWidth());
				}
			} else {
				// deltaY is positive for an upward drag, so moving up raises brightness or volume.
				float percent = deltaY / mRoot.getHeight();
				if (brightnessControl) {
					onBrightnessSlide(percent);
				} else {
					onVolumeSlide(percent);
				}
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (!isHavingBtn) {
				return true;
			}
			if (mPlayer.getState() == 0) {
				return true;
			}
			// A tap toggles the controls, and showing them uses the default fade-out timeout.
			if (isShowing) {
				hide(false);
			} else {
				show(defaultTimeout);
			}
			return true;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	/**
	 * Refreshes the overlay first, then acts on the state. State 0 reopens the media from the
	 * start and reinserts the view to match the current orientation, 3 resumes, 4 pauses, and any
	 * other state asks to play. Each branch answers the play or pause listener, and the play icon
	 * is updated last.
	 */
	private void doPauseResume() {
		statusChange();
		if (mPlayer.getState() == 0) {
			videoReplay.setVisibility(View.GONE);
			mPlayer.open(mVideoPath);
			mPlayer.play();
			
			// Landscape reinserts with full-window parameters and any other orientation uses the
			// cached page rect, so a replay keeps the current screen mode.
			removeViewFromCurWindow(mVideoView);
			if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.leftMargin = 0;
				params.topMargin = 0;
				insertViewToCurWindow(mVideoView, params);
			} else {
				RelativeLayout.LayoutParams layoutParams = RectUtils.getRlpByCache();
				if (mFixed) {
					insertViewToCurWindow(mVideoView, layoutParams, mFixedOn, mFixed);
				} else {
					insertViewToCurWindow(mVideoView, layoutParams, mFixedOn, mFixed, true);
				}
			}
			successPublic(modulePlayContext);
		} else if (mPlayer.getState() == 3) {// 已暂停
			mPlayer.play();
			successPublic(modulePlayContext);
		} else if (mPlayer.getState() == 4) {// 正在播放
			mPlayer.pause();
			successPublic(modulePauseContext);
		} else {
			mPlayer.play();
			successPublic(modulePlayContext);
		}
		updatePausePlay();
	}
	
	/**
	 * Landscape shows the shrink icon; every other orientation shows the enlarge icon.
	 */
	private void updateFullScreenButton() {
		int unfullIconId = UZResourcesIDFinder.getResDrawableID("mo_aplayer_nemediacontroller_scale02");
		int fullIconId = UZResourcesIDFinder.getResDrawableID("mo_aplayer_nemediacontroller_scale01");
		if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			videoFullscreen.setImageResource(unfullIconId);
		} else {
			videoFullscreen.setImageResource(fullIconId);
		}
	}
	
	/**
	 * Maps the player state onto the overlay. A non-live player in state 0 hides everything and
	 * shows the replay area if enabled. States 7 and 4 hide everything, and state 1 shows the
	 * loading spinner. Other states, and state 0 on a live stream, leave the views alone. Returns
	 * at once after stop has cleared mPlayer.
	 */
	private void statusChange() {
		if (mPlayer == null) {
			return;
		}
		if (!isLive && mPlayer.getState() == 0) {
			hideAll();
			if (isReplayView) {
				videoReplay.setVisibility(View.VISIBLE);
			}
		} else if (mPlayer.getState() == 7) {
			hideAll();
		} else if (mPlayer.getState() == 1) {
			hideAll();
			videoLoading.setVisibility(View.VISIBLE);
		} else if (mPlayer.getState() == 4) {//正在播放
			hideAll();
		}
	}
	
	/**
	 * The fullscreen button becomes INVISIBLE rather than GONE, so it keeps its space in the
	 * bottom bar.
	 */
	private void hideAll() {
		videoReplay.setVisibility(View.GONE);
		videoLoading.setVisibility(View.GONE);
		videoFullscreen.setVisibility(View.INVISIBLE);
		showBottomControl(false);
	}
	
	/**
	 * force hides even when isShowing is already false, as the volume gesture requires. The view
	 * change is posted to the UI thread, while isShowing is cleared at once.
	 */
	public void hide(boolean force) {
		if (force || isShowing) {
			handler.removeMessages(MESSAGE_SHOW_PROGRESS);
			runOnUiThread(new Runnable() {
				public void run() {
					showBottomControl(false);
				}
			});
			isShowing = false;
		}
	}
	
	/**
	 * timeout is milliseconds until MESSAGE_FADE_OUT, with 0 meaning no fade-out. Any pending
	 * fade-out is replaced, so each call restarts the countdown, and the progress loop is started
	 * immediately. Nothing happens when the control layer is disabled.
	 */
	public void show(int timeout) {
		if (!isHavingBtn) {
			return;
		}
		if (!isShowing) {
			showBottomControl(true);
			isShowing = true;
		}
		updatePausePlay();
		
		handler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
		
		handler.removeMessages(MESSAGE_FADE_OUT);
		if (timeout != 0) {
			Message msg = handler.obtainMessage(MESSAGE_FADE_OUT);
			handler.sendMessageDelayed(msg, timeout);
		}
	}
	
	/**
	 * The toolbar's current visibility decides whether any work is needed: hiding a gone toolbar
	 * or showing a visible one returns without touching the other controls. Otherwise the toolbar
	 * height is recomputed, and each control's visibility follows show combined with its own
	 * option.
	 */
	private void showBottomControl(boolean show) {
		if(videoToolbar.getVisibility() == View.GONE && !show) {
		} else if(videoToolbar.getVisibility() == View.VISIBLE && show) {
		} else {
			int topOffset = 0;
			// The status-bar offset applies only in full screen: in PORTRAIT mode when
			// isPortraitFull is true, otherwise when the activity is landscape. A missing
			// status_bar_height resource gives 0.
			if (isImmerse) {
				if ("PORTRAIT".equals(mFullscreenMode)) {
					if (isPortraitFull) {
						int resourceId = context().getResources().getIdentifier("status_bar_height", "dimen", "android");
						if (resourceId <= 0) {
							topOffset = 0;
						} else {
							topOffset = context().getResources().getDimensionPixelSize(resourceId);
						}
					}
				} else {
					if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
						int resourceId = context().getResources().getIdentifier("status_bar_height", "dimen", "android");
						if (resourceId <= 0) {
							topOffset = 0;
						} else {
							topOffset = context().getResources().getDimensionPixelSize(resourceId);
						}
					}
				}
			}
			
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoToolbar.getLayoutParams();
			// The toolbar is 35 dp tall plus topOffset, so in immersive full screen its content
			// sits below the status bar.
			layoutParams.height = UZUtility.dipToPix(35) + topOffset;
			videoToolbar.setLayoutParams(layoutParams);
			if(isTopView) {
				if (show) {
					Animation animation = AnimationUtils.loadAnimation(context(), UZResourcesIDFinder.getResAnimID("mo_aplayer_btns_top_from_in"));
					videoToolbar.startAnimation(animation);
					videoToolbar.setVisibility(View.VISIBLE);
				} else {
					Animation animation = AnimationUtils.loadAnimation(context(), UZResourcesIDFinder.getResAnimID("mo_aplayer_btns_top_from_out"));
					videoToolbar.startAnimation(animation);
					videoToolbar.setVisibility(View.GONE);
				}
				
				// Without isBackBtn, the back button shows only in landscape, where it acts as the
				// exit from full screen.
				if(isBackBtn) {
					videoExit.setVisibility(show ? View.VISIBLE : View.GONE);
				} else {
					if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
						videoExit.setVisibility(show ? View.VISIBLE : View.GONE);
					} else {
						videoExit.setVisibility(View.GONE);
					}
				}
				
				videoFilename.setVisibility(show ? View.VISIBLE : View.GONE);
				// With plan 1 the download and collection buttons are hidden; with any other plan
				// they show only in landscape.
				if (fullBtnPlan == 1) {
					videoDownload.setVisibility(View.GONE);
					videoCollection.setVisibility(View.GONE);
				} else {
					if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
						videoDownload.setVisibility(show ? View.VISIBLE : View.GONE);
						videoCollection.setVisibility(show ? View.VISIBLE : View.GONE);
					} else {
						videoDownload.setVisibility(View.GONE);
						videoCollection.setVisibility(View.GONE);
					}
				}
			} else {
				videoToolbar.setVisibility(View.GONE);
			}
			
			if (show) {
				Animation animation = AnimationUtils.loadAnimation(context(), UZResourcesIDFinder.getResAnimID("mo_aplayer_btns_bottom_from_in"));
				videoBottomBox.startAnimation(animation);
				videoBottomBox.setVisibility(View.VISIBLE);
			} else {
				Animation animation = AnimationUtils.loadAnimation(context(), UZResourcesIDFinder.getResAnimID("mo_aplayer_btns_bottom_from_out"));
				videoBottomBox.startAnimation(animation);
				videoBottomBox.setVisibility(View.GONE);
			}
			videoPlay.setVisibility(show ? View.VISIBLE : View.GONE);
			if (isShowTimeLable) {
				videoEndTime.setVisibility(show ? View.VISIBLE : View.GONE);
			} else {
				videoEndTime.setVisibility(View.GONE);
			}
			// The seek bar stays hidden for live streams whatever the options say.
			if (isLive) {
				seekBar.setVisibility(View.GONE);
			} else {
				if (isShowProcessView) {
					seekBar.setVisibility(show ? View.VISIBLE : View.GONE);
				} else {
					seekBar.setVisibility(View.GONE);
				}
			}
			// Plan 1 keeps a single fullscreen button, subject to isFullBtn. In landscape, other
			// plans replace it with the two extra buttons; in portrait they show it regardless of
			// isFullBtn.
			if (fullBtnPlan == 1) {
				videoQingxidu.setVisibility(View.GONE);
				videoXuanji.setVisibility(View.GONE);
				if (isFullBtn) {
					videoFullscreen.setVisibility(show ? View.VISIBLE : View.GONE);
				} else {
					videoFullscreen.setVisibility(View.GONE);
				}
			} else {
				if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					videoQingxidu.setVisibility(show ? View.VISIBLE : View.GONE);
					videoXuanji.setVisibility(show ? View.VISIBLE : View.GONE);
					videoFullscreen.setVisibility(View.GONE);
				} else {
					videoQingxidu.setVisibility(View.GONE);
					videoXuanji.setVisibility(View.GONE);
					videoFullscreen.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}
		}
	}
	
	/**
	 * Applies percent to the volume captured at gesture start and shows the centre volume box.
	 * Example: mMaxVolume 15, start volume 7 and percent 0.2 give index 3 + 7 = 10, which is
	 * written to the stream and shown as 66% (10 / 15 truncated). Results clamp to 0..mMaxVolume,
	 * and 0% shows an empty label with the muted icon.
	 */
	private void onVolumeSlide(float percent) {
		if (volume == -1) {
			volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (volume < 0)
				volume = 0;
		}
		// The controls are forced hidden so they do not cover the volume box.
		hide(true);
		Log.d("volume>>>>>>>>", volume + "");
		int index = (int) (percent * mMaxVolume) + volume;
		if (index > mMaxVolume) {
			index = mMaxVolume;
		} else if (index < 0) {
			index = 0;
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
		
		int progress = (int) (1.0 * index / mMaxVolume * 100);
		String s = progress + "%";
		
		if (progress == 0) {
			s = "";
		}
		int volumeIconId = progress == 0 ? UZResourcesIDFinder.getResDrawableID("mo_aplayer_volume_off_white_36dp") : UZResourcesIDFinder.getResDrawableID("mo_aplayer_volume_up_white_36dp");
		videoVolumeIcon.setImageResource(volumeIconId);
		videoBrightnessBox.setVisibility(View.GONE);
		videoVolumeBox.setVisibility(View.VISIBLE);
		videoVolume.setText(s);
		videoVolume.setVisibility(View.VISIBLE);
		// Clearing the animations stops any running slide of the bars while the gesture is active.
		videoToolbar.clearAnimation();
		videoToolbar.invalidate();
		videoBottomBox.clearAnimation();
		videoBottomBox.invalidate();
	}
	
	/**
	 * A window brightness at or below 0, which includes the unset default, starts from 0.5.
	 * Example: start 0.5 and percent 0.3 set 0.8 and show 80%. Results clamp to 0.01..1.0, so this
	 * gesture cannot turn the screen fully dark.
	 */
	private void onBrightnessSlide(float percent) {
		if (brightness < 0) {
			brightness = activity().getWindow().getAttributes().screenBrightness;
			if (brightness <= 0.00f)
				brightness = 0.50f;
			else if (brightness < 0.01f)
				brightness = 0.01f;
		}
		videoBrightnessBox.setVisibility(View.VISIBLE);
		WindowManager.LayoutParams lpa = activity().getWindow().getAttributes();
		lpa.screenBrightness = brightness + percent;
		if (lpa.screenBrightness > 1.0f)
			lpa.screenBrightness = 1.0f;
		else if (lpa.screenBrightness < 0.01f)
			lpa.screenBrightness = 0.01f;
		videoBrightness.setText(((int) (lpa.screenBrightness * 100)) + "%");
		activity().getWindow().setAttributes(lpa);
		videoToolbar.clearAnimation();
		videoToolbar.invalidate();
		videoBottomBox.clearAnimation();
		videoBottomBox.invalidate();
	}
	
	/**
	 * Refreshes the seek bar and time label from the player and returns the position in seconds;
	 * while the user drags it returns 0 and changes nothing. Example: 50 s of 200 s gives progress
	 * 25 and the label 00:50/03:20. A duration of 0 or less leaves the bar alone, which avoids
	 * dividing by zero.
	 */
	private int setProgress() {
		if (isDragging) {
			return 0;
		}
		int position = mPlayer.getPosition() / 1000;
		int duration = mPlayer.getDuration() / 1000;
		if (seekBar != null && duration > 0) {
			seekBar.setProgress(position * 100 / duration);
		}
		String currentTime = generateTime(position);
		String totalTime = generateTime(duration);
		videoEndTime.setText(currentTime + "/" + totalTime);
		
		return position;
	}
	
	/**
	 * totalSeconds is in seconds, and hours appear only when non-zero. 3725 gives "01:02:05" and 125
	 * gives "02:05".
	 */
	private String generateTime(int totalSeconds) {
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		if (hours > 0) {
			return String.format("%02d:%02d:%02d", hours, minutes, seconds);
		} else {
			return String.format("%02d:%02d", minutes, seconds);
		}
	}
	
	/**
	 * Turns a fraction of the touch area's width into a pending seek shown in the fast-forward
	 * box; endGesture performs the seek itself. The jump is limited to 200 s and to the remaining
	 * time, in either direction. Example: at 100 s of 250 s, range is 150, so percent 0.5 gives
	 * +75s and a target of 02:55/04:10.
	 */
	private void onProgressSlide(float percent) {
		int currentPosition = mPlayer.getPosition() / 1000;
		int duration = mPlayer.getDuration() / 1000;

		int range = Math.min(200, duration - currentPosition);
		int length = (int) (percent * range);
		newPosition = length + currentPosition;
		if (newPosition > duration) {
			newPosition = duration;
		} else if (newPosition <= 0) {
			newPosition = 0;
			length = -currentPosition;
		}
		
		// A zero jump leaves the box as it was.
		if (length != 0) {
			String text = length > 0 ? "+" : "";
			videoFastForwardBox.setVisibility(View.VISIBLE);
			videoFastForward.setText(text + length + "s");
			String targetTime = generateTime(newPosition);
			String totalTime = generateTime(duration);
			videoFastForwardTarget.setText(targetTime + "/");
			videoFastForwardAll.setText(totalTime);
		}
	}
	
	/**
	 * Shows the pause icon while the state is 4 and the play icon in every other state.
	 */
	private void updatePausePlay() {
		if (mPlayer.getState() == 4) {// 正在播放时显示暂停图标
			int pauseIconId = UZResourcesIDFinder.getResDrawableID("mo_aplayer_nemediacontroller_pause");
			videoPlay.setImageResource(pauseIconId);
		} else {
			int playIconId = UZResourcesIDFinder.getResDrawableID("mo_aplayer_nemediacontroller_play");
			videoPlay.setImageResource(playIconId);
		}
	}
	
	/**
	 * Runs on an ACTION_UP the gesture detector did not consume. It clears the captured volume and
	 * brightness so the next drag starts fresh, applies any pending seek at once, and hides the
	 * centre boxes after 500 ms.
	 */
	private void endGesture() {
		volume = -1;
		brightness = -1f;
		if (newPosition >= 0) {
			handler.removeMessages(MESSAGE_SEEK_NEW_POSITION);
			handler.sendEmptyMessage(MESSAGE_SEEK_NEW_POSITION);
		}
		handler.removeMessages(MESSAGE_HIDE_CENTER_BOX);
		handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CENTER_BOX, 500);
	}
	
	/**
	 * Works out the orientation from rotation and the current display size, so it works whether
	 * the device's natural orientation is portrait or landscape. If rotation 0 or 180 shows a
	 * display taller than wide, or 90 or 270 shows one wider than tall, the first table applies;
	 * otherwise the second. Example: a portrait-natural phone at rotation 90, 1920 wide and 1080
	 * high, gives LANDSCAPE. Callers compare only with LANDSCAPE or PORTRAIT, so the reverse
	 * values match neither.
	 */
	private int getScreenOrientation() {
		int rotation = activity().getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		activity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
			switch (rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		} else {
			switch (rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			}
		}
		return orientation;
	}
	
	@Override
	protected void onClean() {
		super.onClean();
		// Wrapped so that a failure while releasing the lock does not stop the rest of the
		// teardown.
		try {
			keepScreenOn(context(), false);
		} catch (Exception e) {
		}
		// Queued messages are dropped before teardown because they call into mPlayer and the views
		// that are cleared below.
		handler.removeCallbacksAndMessages(null);
		if (mPlayer != null) {
			mPlayer.close();
			mPlayer.destroy();
		}
		if (mVideoView != null) {
			removeViewFromCurWindow(mVideoView);
		}
		mVideoView = null;
		mPlayer = null;
		enableFull = false;
		isShowing = false;
		brightness = -1;
		volume = -1;
		newPosition = -1;
		isLive = false;
		audioManager = null;
		seekBar = null;
		mRoot = null;
		mVideoView = null;
		videoBottomBox = null;
		videoToolbar = null;
		videoExit = null;
		videoFilename = null;
		videoDownload = null;
		videoCollection = null;
		videoEndTime = null;
		videoPlay = null;
		videoFullscreen = null;
		videoReplay = null;
		videoReplayIcon = null;
		videoLoading = null;
		videoVolumeIcon = null;
		videoBrightnessBox = null;
		videoVolumeBox = null;
		videoVolume = null;
		videoBrightness = null;
		videoLogoImageBar = null;
		videoLogoImage = null;
		videoFastForwardBox = null;
		videoFastForward = null;
		videoFastForwardTarget = null;
		videoFastForwardAll = null;
		videoQingxidu = null;
		videoXuanji = null;
		mFixedOn = null;
		moduleEndPlayContext = null;
		modulePlayContext = null;
		modulePauseContext = null;
		moduleBackBtnContext = null;
		moduleDownloadContext = null;
		moduleCollectionContext = null;
		moduleQingxiduContext = null;
		moduleXuanjiContext = null;
	}
	
	/**
	 * Any exception, such as one raised for a null path, counts as a missing file.
	 */
	public boolean fileIsExists(String strFile) {
		try {
			File f =new File(strFile);
			if (f.exists()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public void onOpenSuccess() {
		if (mPlayer == null) {
			return;
		}
		duration = mPlayer.getDuration() / 1000;
		final GestureDetector gestureDetector = new GestureDetector(context(), new PlayerGestureListener());
		// Being clickable makes the area consume the down event, so it keeps receiving the rest of
		// the touch sequence.
		mRoot.setClickable(true);
		mRoot.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches are ignored while the control layer is off. The detector sees every
				// event first, and an ACTION_UP it does not consume ends the gesture.
				if (!isHavingBtn) {
					return false;
				}
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					endGesture();
					break;
				}
				return false;
			}
		});
		
		mPlayer.play();
		runOnUiThread(new Runnable() {  
			@Override
			public void run() {
				try {
					statusChange();
				} catch (Exception e) {}
			}
		});
		successPublic(modulePlayContext);
	}
	
	@Override
	public void onPlayComplete(String result) {
		if("0x0".equals(result)){
			if (isReplayView) {
				runOnUiThread(new Runnable() {  
					@Override
					public void run() {
						try {
							statusChange();
						} catch (Exception e) {}
					}
				});
			} else {
				// Clearing isShowing first makes show run showBottomControl(true) even when the
				// flag was already set.
				isShowing = false;
				show(3600000);
			}
			successPublic(moduleEndPlayContext);
		} else if("0x1".equals(result)){
			runOnUiThread(new Runnable() {  
				@Override
				public void run() {
					try {
						statusChange();
					} catch (Exception e) {}
				}
			});
			if (!enableFull) {
				successPublic(moduleEndPlayContext);
			}
		} else {
			runOnUiThread(new Runnable() {  
				@Override
				public void run() {
					try {
						statusChange();
					} catch (Exception e) {}
				}
			});
		}
	}
	
	@Override
	public void onBuffer(int percent) {//缓冲
		seekBar.setSecondaryProgress(percent);
		if (percent < 100) {
			videoLoading.setVisibility(View.VISIBLE);
		} else {
			videoLoading.setVisibility(View.GONE);
		}
	}
	
	/**
	 * true first releases any lock a previous play still holds, as false does, and then acquires a
	 * bright-screen wake lock; false releases the held lock and clears the field.
	 */
	public void keepScreenOn(Context context, boolean keepScreenOn) {
		if (keepScreenOn) {
			keepScreenOn(context, false);
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, "==KeepScreenOn==");
			wakeLock.acquire();
		} else {
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}
	
	public boolean checkIsLive(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		if (url != null && (url.startsWith("rtmp://") || url.startsWith("rtsp://") || (url.startsWith("http://") && url.endsWith(".m3u8")))) {
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		int fullscreenId = UZResourcesIDFinder.getResIdID("app_video_fullscreen");
		int playId = UZResourcesIDFinder.getResIdID("app_video_play");
		int exitId = UZResourcesIDFinder.getResIdID("app_video_exit");
		int replayIconId = UZResourcesIDFinder.getResIdID("app_video_replay_icon");
		if (v.getId() == fullscreenId) {
			hide(false);
			if ("PORTRAIT".equals(mFullscreenMode)) {//竖屏全屏
				if (isPortraitFull) {//当前状态：全屏
					if (enableFull) {
						// Playback began full-screen, so leaving ends it and fires playEnd instead
						// of unfull.
						mPlayer.close();
						removeViewFromCurWindow(mVideoView);
						mVideoView = null;
						enableFull = false;
						isPortraitFull = false;
						keepScreenOn(context(), false);
						successPublic(moduleEndPlayContext);
					} else {
						removeViewFromCurWindow(mVideoView);
						RelativeLayout.LayoutParams layoutParams = RectUtils.getRlpByCache();
						if (mFixed) {
							insertViewToCurWindow(mVideoView, layoutParams, mFixedOn, mFixed);
						} else {
							insertViewToCurWindow(mVideoView, layoutParams, mFixedOn, mFixed, true);
						}
						isPortraitFull = false;
						
						runOnUiThreadDelay(new Runnable() {
							public void run() {
								successPublic(moduleUnfullContext);
							}
						}, 300);
					}
				} else {//当前状态：非全屏
					removeViewFromCurWindow(mVideoView);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					params.leftMargin = 0;
					params.topMargin = 0;
					insertViewToCurWindow(mVideoView, params);
					isPortraitFull = true;
					
					runOnUiThreadDelay(new Runnable() {
						public void run() {
							successPublic(moduleFullContext);
						}
					}, 300);
				}
			} else {//横屏全屏
				if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					if (enableFull) {
						mPlayer.close();
						removeViewFromCurWindow(mVideoView);
						mVideoView = null;
						enableFull = false;
						keepScreenOn(context(), false);
						successPublic(moduleEndPlayContext);
					} else {
						removeViewFromCurWindow(mVideoView);
						RelativeLayout.LayoutParams layoutParams = RectUtils.getRlpByCache();
						if (mFixed) {
							insertViewToCurWindow(mVideoView, layoutParams, mFixedOn, mFixed);
						} else {
							insertViewToCurWindow(mVideoView, layoutParams, mFixedOn, mFixed, true);
						}
						
						runOnUiThreadDelay(new Runnable() {
							public void run() {
								successPublic(moduleUnfullContext);
							}
						}, 300);
					}
				} else {
					activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					removeViewFromCurWindow(mVideoView);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					params.leftMargin = 0;
					params.topMargin = 0;
					insertViewToCurWindow(mVideoView, params);
					
					runOnUiThreadDelay(new Runnable() {
						public void run() {
							successPublic(moduleFullContext);
						}
					}, 300);
				}
			}
			
			updateFullScreenButton();
		} else if (v.getId() == playId) {
			// The play button toggles playback and then restarts the fade-out countdown.
			doPauseResume();
			show(defaultTimeout);
		} else if (v.getId() == exitId) {
			hide(false);
			if (getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				if (enableFull) {
					mPlayer.close();
					removeViewFromCurWindow(mVideoView);
					mVideoView = null;
					enableFull = false;
					keepScreenOn(context(), false);
					successPublic(moduleEndPlayContext);
				} else {
					removeViewFromCurWindow(mVideoView);
					RelativeLayout.LayoutParams layoutParams = RectUtils.getRlpByCache();
					if (mFixed) {
						insertViewToCurWindow(mVideoView, layoutParams, mFixedOn, mFixed);
					} else {
						insertViewToCurWindow(mVideoView, layoutParams, mFixedOn, mFixed, true);
					}
					
					runOnUiThreadDelay(new Runnable() {
						public void run() {
							successPublic(moduleUnfullContext);
						}
					}, 300);
				}
			} else {
				successPublic(moduleBackBtnContext);
			}
			updateFullScreenButton();
		} else if (v.getId() == replayIconId) {
			doPauseResume();
		}
	}
	
	/**
	 * Replies with status true and passes true as the second argument to success. Like every
	 * helper below, it sends nothing for a null context, such as an event that was never
	 * registered.
	 */
	public void successPublic(UZModuleContext moduleContext) {
		successPublic(moduleContext,true);
	}
	
	public void successPublic(UZModuleContext moduleContext, boolean b) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", b);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (moduleContext != null) {
			moduleContext.success(ret, true);
		}
	}
	
	public void successPublic(UZModuleContext moduleContext, String p_str,Object obj) {
		successPublic(moduleContext, p_str, obj, null, null);
	}
	
	/**
	 * Each optional key is added only when its name is non-empty, so null names yield just status.
	 */
	public void successPublic(UZModuleContext moduleContext, String p_str,Object obj, String p_strs,Object objs) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", true);
			if (!TextUtils.isEmpty(p_str)) {
				ret.put(p_str, obj);
			}
			if (!TextUtils.isEmpty(p_strs)) {
				ret.put(p_strs, objs);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (moduleContext != null) {
			moduleContext.success(ret, true);
		}
	}
	
	public void successPublic(UZModuleContext moduleContext, String evenType) {
		successPublic(moduleContext, evenType, null, null);
	}
	
	/**
	 * Adds evenType, spelled as shown, next to status.
	 */
	public void successPublic(UZModuleContext moduleContext, String evenType, String p_str,Object obj) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", true);
			ret.put("evenType", evenType);
			if (!TextUtils.isEmpty(p_str)) {
				ret.put(p_str, obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (moduleContext != null) {
			moduleContext.success(ret, true);
		}
	}
	
	/**
	 * Here b is passed to success in place of the fixed true.
	 */
	public void successPublic(UZModuleContext moduleContext, String evenType, boolean b) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", true);
			ret.put("evenType", evenType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (moduleContext != null) {
			moduleContext.success(ret, b);
		}
	}
	
	/**
	 * Errors put status false in the first object and msg in the second; the overload below also
	 * adds code to the second object.
	 */
	public void errorPublic(UZModuleContext moduleContext, String msg) {
		JSONObject ret = new JSONObject();
		JSONObject err = new JSONObject();
		try {
			ret.put("status", false);
			err.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (moduleContext != null) {
			moduleContext.error(ret, err, true);
		}
	}
	
	public void errorPublic(UZModuleContext moduleContext, int code, String msg) {
		JSONObject ret = new JSONObject();
		JSONObject err = new JSONObject();
		try {
			ret.put("status", false);
			err.put("code", code);
			err.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (moduleContext != null) {
			moduleContext.error(ret, err, true);
		}
	}
	
	/**
	 * Swallows any JSONException after printing its stack trace.
	 */
	public void setJSONObject(JSONObject json, String key, Object v){
		try {
			json.put(key, v);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}

/*
 * Stand-in for the APlayer video engine (decoder and renderer), which no registry serves: it hands
 * the work on to android.media.MediaPlayer. States: 0 nothing open or the media ended, 1 opening,
 * 2 open, 3 paused, 4 playing. onPlayComplete gets "0x0" at the end of the media, "0x1" when open
 * media is closed, and "error:" with the cause on an error.
 */
package com.aplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import java.util.HashMap;
import java.util.Map;

public class APlayerAndroid {

	public interface OnOpenSuccessListener {
		void onOpenSuccess();
	}

	public interface OnPlayCompleteListener {
		void onPlayComplete(String result);
	}

	public interface OnBufferListener {
		void onBuffer(int percent);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, String> headers = new HashMap<String, String>();
	private OnOpenSuccessListener openSuccessListener;
	private OnPlayCompleteListener playCompleteListener;
	private OnBufferListener bufferListener;
	private Context context;
	private Surface surface;
	private MediaPlayer player;
	private boolean prepared;
	private boolean playWhenPrepared;
	private int seekWhenPrepared = -1;
	private int state;

	public void setOnOpenSuccessListener(OnOpenSuccessListener listener) {
		openSuccessListener = listener;
	}

	public void setOnPlayCompleteListener(OnPlayCompleteListener listener) {
		playCompleteListener = listener;
	}

	public void setOnBufferListener(OnBufferListener listener) {
		bufferListener = listener;
	}

	public void setView(TextureView view) {
		context = view.getContext();
		if (view.isAvailable()) {
			setSurface(new Surface(view.getSurfaceTexture()));
		}
		view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
				setSurface(new Surface(texture));
			}

			public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
			}

			public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
				setSurface(null);
				return true;
			}

			public void onSurfaceTextureUpdated(SurfaceTexture texture) {
			}
		});
	}

	private void setSurface(Surface newSurface) {
		surface = newSurface;
		if (player != null) {
			player.setSurface(surface);
		}
	}

	/** 1105 Cookie, 1106 Referer, 1107 further headers as "Name: value" lines, 1108 User-Agent. */
	public void setConfig(int key, String value) {
		if (key == 1105) {
			headers.put("Cookie", value);
		} else if (key == 1106) {
			headers.put("Referer", value);
		} else if (key == 1108) {
			headers.put("User-Agent", value);
		} else if (key == 1107) {
			for (String line : value.split("\r?\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
		}
	}

	/** The data source is set on the next turn of the main looper, after the caller's settings. */
	public void open(final String url) {
		release();
		state = 1;
		final MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer p) {
				prepared = true;
				state = 2;
				if (seekWhenPrepared >= 0) {
					p.seekTo(seekWhenPrepared);
					seekWhenPrepared = -1;
				}
				if (playWhenPrepared) {
					play();
				}
				if (openSuccessListener != null) {
					openSuccessListener.onOpenSuccess();
				}
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer p) {
				state = 0;
				report("0x0");
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer p, int what, int extra) {
				state = 0;
				report("error:" + what);
				return true;
			}
		});
		mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer p, int percent) {
				if (bufferListener != null) {
					bufferListener.onBuffer(percent);
				}
			}
		});
		handler.post(new Runnable() {
			public void run() {
				if (player != mp) {
					return;
				}
				try {
					mp.setDataSource(context, Uri.parse(url), headers);
					if (surface != null) {
						mp.setSurface(surface);
					}
					mp.prepareAsync();
				} catch (Exception e) {
					state = 0;
					report("error:" + e.getMessage());
				}
			}
		});
	}

	public void play() {
		if (prepared) {
			player.start();
			state = 4;
		} else {
			playWhenPrepared = true;
		}
	}

	public void pause() {
		playWhenPrepared = false;
		if (prepared) {
			player.pause();
			state = 3;
		}
	}

	public int getState() {
		return state;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : 0;
	}

	public int getPosition() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	public void setPosition(int ms) {
		if (prepared) {
			player.seekTo(ms);
		} else {
			seekWhenPrepared = ms;
		}
	}

	/** Closing open media reports "0x1" before it returns. */
	public void close() {
		if (player != null) {
			release();
			report("0x1");
		}
	}

	public void destroy() {
		release();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		playWhenPrepared = false;
		seekWhenPrepared = -1;
		state = 0;
	}

	private void report(String result) {
		if (playCompleteListener != null) {
			playCompleteListener.onPlayComplete(result);
		}
	}
}

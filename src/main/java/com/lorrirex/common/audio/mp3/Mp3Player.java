/*
 * Plays a local file through Android's MediaPlayer by filling the hooks that AudioPlayer calls.
 * Each onStarting creates a player, gives it the descriptor of the opened file, prepares it and
 * starts it. On failure the player is released and the field cleared. Pause, resume and stop work
 * on that field and skip their work when it is null. The completion listener reports the current
 * audio id through AudioPlayer.onCompletion, which stops playback and posts the completion
 * message.
 */
package com.lorrirex.common.audio.mp3;

import android.media.MediaPlayer;
import android.os.Handler;

import com.lorrirex.common.audio.AudioPlayer;
import com.lorrirex.common.enums.FileType;
import com.lorrirex.common.log.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class Mp3Player extends AudioPlayer {
	private static final String TAG = "Mp3Player";

	private MediaPlayer mMediaPlayer = null;

	public Mp3Player() {
		super();
	}

	public Mp3Player(Handler handler) {
		super(handler);
	}

	@Override
	public FileType getType() {
		return FileType.MP3;
	}

	@Override
	protected boolean onStarting(Object dataSource) {
		// Built fresh on every start; by now any earlier player was released by the stop that
		// AudioPlayer.start runs from a non-idle status.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Mp3Player.this.onCompletion(getAudioId());
			}
		});

		boolean result = false;
		// A null or non-String source skips loading, leaves result false and makes the start fail
		// after a warning.
		if (dataSource instanceof String) {
			// Open the file and hand its descriptor to the media player.
			try {
				String filePath = (String) dataSource;
				File file = new File(filePath);

				FileInputStream fileInputStream = null;
				try {
					fileInputStream = new FileInputStream(file);
					// The descriptor is only needed for the duration of setDataSource, so the
					// stream is closed in the finally block whether or not that call throws.
					final FileDescriptor fileDescriptor = fileInputStream
							.getFD();
					mMediaPlayer.setDataSource(fileDescriptor);
				} finally {
					if (fileInputStream != null) {
						try {
							fileInputStream.close();
						} catch (IOException e) {
						}
					}
				}
				result = true;
			} catch (Exception e) {
				Logger.e(TAG,
						"May not support playing: " + dataSource.toString(), e);
			}
		} else {
			Logger.w(TAG, "Unknown dataSource");
		}

		// Skipped when loading failed. A prepare exception also sets result to false, so the
		// branch below releases the player.
		if (result) {
			try {
				mMediaPlayer.prepare();
			} catch (Exception e) {
				Logger.e(TAG, "May not support playing.", e);
				result = false;
			}
		}

		if (result) {
			mMediaPlayer.start();
		} else {
			// Clearing the field after release keeps pause, resume and stop from touching a
			// released player.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		return result;
	}

	@Override
	protected void onPausing() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
	}

	@Override
	protected boolean onResuming() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.start();
			} catch (IllegalStateException e) {
				// A failed restart releases the player and returns false. AudioPlayer keeps
				// Paused, and later hooks find the field null.
				Logger.w(TAG, "May not support playing.", e);
				mMediaPlayer.release();
				mMediaPlayer = null;
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onStopping() {
		if (mMediaPlayer != null) {
			try {
				// Only logged on IllegalStateException, so the release and clearing below always
				// follow.
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
				Logger.d(TAG, "", e);
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}

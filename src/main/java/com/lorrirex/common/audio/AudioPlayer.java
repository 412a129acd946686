package com.lorrirex.common.audio;

import android.os.Handler;

import com.lorrirex.common.enums.FileType;
import com.lorrirex.common.enums.MediaPlayerStatus;

/**
 * Audio Player
 * 
 * <pre>
 * The flowing diagram shows you the standard playing sequence of AudioPlayer
 * +--------------+               +----------------------+                +---------+
 * | AudioPlayer  -----------------> Playing in progress -----------------> Stopped |
 * ------------+--+               +--+-----^---------+--+                +---------+
 *             ^                     |     |         | Complete or Stop
 * DataSource  | setDataSource       |  start/pause  |
 *             |                     |  resume/stop  |
 *          +--+-----+               |               |                    
 *          | Ready  <---------------+         +-----v------+                              
 *          +--------+                         | Stopped    |
 *                                             +------------+                                
 * </pre>
 * 
 */
public abstract class AudioPlayer {
	/**
	 * Message code sent to the handler when playback finishes, with the play id as the message
	 * object.
	 */
	public static final int AUDIO_PLAYER_COMPLETION = 10000;

	/**
	 * Volatile, but every transition happens under the instance lock; getStatus is synchronized
	 * too.
	 */
	private volatile MediaPlayerStatus mStatus = MediaPlayerStatus.Initial;

	private Object mDataSource;

	private String mAudioId = null;

	private Handler mHandler = null;

	public AudioPlayer() {
	}

	public AudioPlayer(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Get audio play data id
	 * 
	 * @return the audioId
	 */
	public String getAudioId() {
		return mAudioId;
	}

	/**
	 * Set audio play data id
	 * 
	 * @param audioId
	 *            the audioId to set
	 */
	public void setAudioId(String audioId) {
		mAudioId = audioId;
	}

	/**
	 * Get audio player handler
	 * 
	 * @return the handler
	 */
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Set audio player handler
	 * 
	 * @param handler
	 *            The handler to set
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Get audio file type
	 * 
	 * @return Audio file type
	 */
	public abstract FileType getType();

	/**
	 * Get data source
	 * 
	 * @return Data source
	 */
	public synchronized Object getDataSource() {
		return mDataSource;
	}

	/**
	 * Set data source. If the new data source differs from the current one,
	 * {@link #stop()} will be called at first.
	 * 
	 * @param dataSource
	 *            The dataSource to set
	 */
	public synchronized void setDataSource(Object dataSource) {
		// Stops only when the source really changes, so setting the same source again (by equals)
		// keeps playback running.
		if ((mDataSource == null && dataSource != null)
				|| (mDataSource != null && !mDataSource.equals(dataSource))) {
			stop();
		}
		mDataSource = dataSource;
	}

	/**
	 * Get status of {@link AudioPlayer}
	 * 
	 * @return {@link AudioPlayer} status
	 */
	public synchronized MediaPlayerStatus getStatus() {
		return mStatus;
	}

	/**
	 * Start To Play
	 * 
	 * @return Returns true if start to play successfully
	 */
	public final synchronized boolean start() {
		// Any state other than Initial or Stoped is stopped first, so start always begins from a
		// fresh onStarting call.
		if (mStatus != MediaPlayerStatus.Initial
				&& mStatus != MediaPlayerStatus.Stoped) {
			stop();
		}

		// On failure the status is left as it was, which is Initial or Stoped after the stop
		// above.
		boolean ret = onStarting(mDataSource);
		if (ret) {
			mStatus = MediaPlayerStatus.Started;
		}
		return ret;
	}

	/**
	 * Pause playing
	 */
	public final synchronized void pause() {
		// Pause acts while playing, that is Started or Resumed.
		if (mStatus == MediaPlayerStatus.Started || mStatus == MediaPlayerStatus.Resumed) {
			onPausing();
			mStatus = MediaPlayerStatus.Paused;
		}
	}

	/**
	 * Resume playing
	 * 
	 * @return Returns true if resume to play successfully
	 */
	public final synchronized boolean resume() {
		boolean result = false;
		// Resume only acts from Paused; if onResuming fails the status stays Paused.
		if (mStatus == MediaPlayerStatus.Paused) {
			result = onResuming();
			if (result) {
				mStatus = MediaPlayerStatus.Resumed;
			}
		}
		return result;
	}

	/**
	 * Stop playing
	 */
	public final synchronized void stop() {
		// Makes stop idempotent: onStopping runs at most once per start.
		if (mStatus != MediaPlayerStatus.Initial
				&& mStatus != MediaPlayerStatus.Stoped) {
			onStopping();
			mStatus = MediaPlayerStatus.Stoped;
		}
	}

	/**
	 * All data has been played, called this method when complete
	 * 
	 * @param playId
	 *            Id of the played data, sent with the completion message
	 */
	protected <T> void onCompletion(T playId) {
		// Stop runs before the message is posted, so a handler that receives the completion sees
		// the Stoped status.
		stop();
		if (mHandler != null) {
			mHandler.obtainMessage(AUDIO_PLAYER_COMPLETION, playId)
					.sendToTarget();
		}
	}

	/**
	 * Data Source is ready to play, will be implemented by subclasses to write
	 * playing codes
	 * 
	 * @param dataSource
	 *            Data Source
	 * @return Returns true if ready successfully
	 */
	protected abstract boolean onStarting(Object dataSource);

	/**
	 * Pause playing, will be implemented by subclasses to write pausing codes
	 */
	protected abstract void onPausing();

	/**
	 * Resume playing, will be implemented by subclasses to write resuming codes
	 * 
	 * @return Returns true if resume to play successfully
	 */
	protected abstract boolean onResuming();

	/**
	 * Stop playing, will be implemented by subclasses to write stopping codes
	 */
	protected abstract void onStopping();
}

/*
 * Defines an abstract recorder that holds the sampling rate, maximum duration, output path and an
 * optional Handler, and drives a subclass through onStarting, onStopping and calculateVolumeLevel.
 * start succeeds only from Initial or Stoped; on success it moves to Started and stamps the start
 * time. stop and getElapsedTime later subtract that stamp from the current time. stop returns the
 * recorded length in milliseconds, capped at the maximum duration when that is positive.
 */
package com.lorrirex.common.audio;

import android.os.Handler;

import com.lorrirex.common.enums.FileType;
import com.lorrirex.common.enums.MediaPlayerStatus;

import java.security.InvalidParameterException;
import java.util.Date;

public abstract class AudioRecorder {
	/**
	 * Message codes a subclass may send to the Handler: the time limit was reached, capture or
	 * encoding failed, or the output file could not be written.
	 */
	public static final int AUDIO_RECORDER_MAX_DURATION_REACHED = 20000;
	public static final int AUDIO_RECORDER_ERROR_RECORD = 20001;
	public static final int AUDIO_RECORDER_ERROR_FILE = 20002;

	/**
	 * Limit in milliseconds, as stop compares it with elapsed milliseconds; zero or less means no
	 * cap.
	 */
	private int mMaxDuration;
	private int mSamplingRate;
	private String mFilePath;
	private Handler mHandler = null;
	/**
	 * Set only when start succeeds and null before that, which is why stop and getElapsedTime read
	 * it only after a status check.
	 */
	private Date mTime;

	private volatile MediaPlayerStatus mStatus = MediaPlayerStatus.Initial;

	public AudioRecorder() {
	}

	/**
	 * Rejects a non-positive rate but accepts any maxDuration; the no-argument constructor skips
	 * this check and leaves the rate at 0.
	 */
	public AudioRecorder(int samplingRate, int maxDuration) {
		if (samplingRate <= 0) {
			throw new InvalidParameterException("Invalid sample rate specified.");
		}
		this.mSamplingRate = samplingRate;
		this.mMaxDuration = maxDuration;
	}

	public AudioRecorder(int samplingRate, int maxDuration, Handler handler) {
		if (samplingRate <= 0) {
			throw new InvalidParameterException("Invalid sample rate specified.");
		}
		this.mSamplingRate = samplingRate;
		this.mMaxDuration = maxDuration;
		this.mHandler = handler;
	}

	public abstract FileType getType();

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		this.mFilePath = filePath;
	}

	/**
	 * @return the samplingRate
	 */
	public int getSamplingRate() {
		return mSamplingRate;
	}

	/**
	 * @param samplingRate
	 *            the samplingRate to set
	 */
	public void setSamplingRate(int samplingRate) {
		if (samplingRate <= 0) {
			throw new InvalidParameterException("Invalid sample rate specified.");
		}
		this.mSamplingRate = samplingRate;
	}

	/**
	 * @return the maxDuration
	 */
	public int getMaxDuration() {
		return mMaxDuration;
	}

	/**
	 * @param maxDuration
	 *            the maxDuration to set
	 */
	public void setMaxDuration(int maxDuration) {
		this.mMaxDuration = maxDuration;
	}

	/**
	 * @return the handler
	 */
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * @param handler
	 *            the handler to set
	 */
	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * @return the status
	 */
	public synchronized MediaPlayerStatus getStatus() {
		return mStatus;
	}

	public final synchronized boolean start() {
		// AudioPlayer.start stops and restarts in this case, but a second start while Started
		// throws here.
		if (mStatus != MediaPlayerStatus.Initial
				&& mStatus != MediaPlayerStatus.Stoped) {
			throw new IllegalStateException(
					"AudioRecorder status is not MediaPlayerStatus.Initial or MediaPlayerStatus.Stoped.");
		}

		// The status changes only when the subclass reports success; on false it stays Initial or
		// Stoped, so start can be called again.
		if (onStarting(mFilePath, mSamplingRate, mMaxDuration)) {
			mStatus = MediaPlayerStatus.Started;
			mTime = new Date();
			return true;
		}
		return false;
	}

	public final synchronized int stop() {
		// Nothing is recording, so 0 is returned and onStopping is not called; this class calls
		// onStopping only after a successful onStarting.
		if (mStatus == MediaPlayerStatus.Initial
				|| mStatus == MediaPlayerStatus.Stoped) {
			return 0;
		}

		// 2.5 s of recording gives 2500.
		int millisecondsElapsed = (int) (new Date().getTime() - mTime.getTime());
		onStopping();
		mStatus = MediaPlayerStatus.Stoped;

		// With maxDuration 60000 and 61234 ms elapsed this returns 60000; with maxDuration 0 it
		// returns the raw 61234.
		return mMaxDuration > 0 ? Math.min(mMaxDuration, millisecondsElapsed)
				: millisecondsElapsed;
	}

	/**
	 * Returns 0.0 unless Started, so calculateVolumeLevel is only asked while the subclass holds
	 * live recording state.
	 */
	public synchronized double getVolumeLevel() {
		if (mStatus == MediaPlayerStatus.Started) {
			return calculateVolumeLevel();
		}
		return 0.0;
	}

	/**
	 * Uses the same subtraction as stop, but without the maxDuration cap.
	 */
	public synchronized int getElapsedTime() {
		if (mStatus == MediaPlayerStatus.Started) {
			return (int) (new Date().getTime() - mTime.getTime());
		}
		return 0;
	}

	protected abstract boolean onStarting(String filePath, int samplingRate,
			int maxDuration);

	protected abstract void onStopping();

	protected abstract double calculateVolumeLevel();
}

/*
 * Records microphone audio as AMR narrowband through Android's MediaRecorder by filling the hooks
 * AudioRecorder calls. onStarting configures a new recorder with the given path, rate and limit,
 * then prepares and starts it. A failure in either step releases the recorder and returns false.
 * onStopping stops and releases it, and calculateVolumeLevel scales its peak amplitude. With a
 * positive limit, MediaRecorder's max-duration event is forwarded to the Handler.
 */
package com.lorrirex.common.audio.amr;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;

import com.lorrirex.common.audio.AudioRecorder;
import com.lorrirex.common.enums.FileType;
import com.lorrirex.common.log.Logger;

public class AmrRecorder extends AudioRecorder {
	private static final String TAG = "AmrRecorder";

	private MediaRecorder mMediaRecorder = null;

	public AmrRecorder() {
		super();
	}

	public AmrRecorder(int samplingRate, int maxDuration) {
		super(samplingRate, maxDuration);
	}

	public AmrRecorder(int samplingRate, int maxDuration, Handler handler) {
		super(samplingRate, maxDuration, handler);
	}

	@Override
	public FileType getType() {
		return FileType.AMR;
	}

	@Override
	protected boolean onStarting(String filePath, int samplingRate,
			int maxDuration) {
		mMediaRecorder = new MediaRecorder();

		// The setters run in the order MediaRecorder requires: source, then output format, then
		// encoder, file, limit and rate, with prepare last.
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// At or above this API level the AMR_NB container is used; older devices get a 3GPP
		// container holding the same AMR_NB encoder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		} else {
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		}
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mMediaRecorder.setOutputFile(filePath);
		mMediaRecorder.setMaxDuration(maxDuration);
		mMediaRecorder.setAudioSamplingRate(samplingRate);
		// The listener is attached only when the limit is positive. It looks up the Handler when
		// the event fires, so a Handler set after start is still used.
		if (maxDuration > 0) {
			mMediaRecorder
					.setOnInfoListener(new MediaRecorder.OnInfoListener() {
						@Override
						public void onInfo(MediaRecorder mediarecorder, int what, int extra) {
							if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
								Handler handler = getHandler();
								if (handler != null) {
									handler.sendEmptyMessage(AUDIO_RECORDER_MAX_DURATION_REACHED);
								}
							}
						}
					});
		}

		try {
			mMediaRecorder.prepare();
		} catch (Exception e) {
			Logger.e(TAG, "May not support recording.", e);
			mMediaRecorder.release();
			mMediaRecorder = null;
			return false;
		}

		try {
			mMediaRecorder.start();
		} catch (IllegalStateException e) {
			Logger.e(TAG, "May not support recording.", e);
			mMediaRecorder.release();
			mMediaRecorder = null;
			return false;
		}
		return true;
	}

	@Override
	protected void onStopping() {
		// AudioRecorder.stop calls this only after a successful onStarting, so the recorder is
		// set. A RuntimeException from stop, which MediaRecorder throws when no valid audio was
		// captured, is logged, and release still runs.
		try {
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			Logger.d(TAG, "", e);
		}
		mMediaRecorder.release();
		mMediaRecorder = null;
	}

	@Override
	protected double calculateVolumeLevel() {
		if (mMediaRecorder != null) {
			try {
				// getMaxAmplitude returns the peak since its previous call, from 0 to 32767, so
				// the level runs from 0 to just under 7; a peak of 16384 gives 3.5.
				return (7 * mMediaRecorder.getMaxAmplitude()) / 32768.0;
			} catch (IllegalStateException e) {
				Logger.d(TAG, "", e);
			}
		}
		return 0;
	}

}

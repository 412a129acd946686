/*
 * Records microphone audio to an MP3 file. It opens an AudioRecord and the output stream, starts
 * capture, initializes Mp3Lame and hands everything to an Mp3RecordThread that reads and encodes.
 * Each setup failure undoes the earlier steps: the AudioRecord is released, and the stream is
 * closed and the file deleted once they exist. onStopping clears the thread's flag and waits for
 * the thread to end before closing the encoder. The volume level comes from the thread's last
 * peak.
 */
package com.lorrirex.common.audio.mp3;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.lorrirex.common.audio.AudioRecorder;
import com.lorrirex.common.enums.FileType;
import com.lorrirex.common.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp3Recorder extends AudioRecorder {
	private static final String TAG = "Mp3Recorder";

	private Mp3RecordThread mThread;

	public Mp3Recorder() {
		super();
	}

	public Mp3Recorder(int samplingRate, int maxDuration) {
		super(samplingRate, maxDuration);
	}

	public Mp3Recorder(int samplingRate, int maxDuration, Handler handler) {
		super(samplingRate, maxDuration, handler);
	}

	@Override
	public FileType getType() {
		return FileType.MP3;
	}

	@Override
	protected boolean onStarting(String filePath, int samplingRate,
			int maxDuration) {
		// A negative result is an error code for an unsupported rate or format, so start fails
		// before anything is opened.
		final int minBufferSize = AudioRecord.getMinBufferSize(samplingRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (minBufferSize < 0) {
			Logger.w(TAG, "Failed to AudioRecord.getMinBufferSize");
			return false;
		}

		// The capture buffer is twice the reported minimum; the same minimum is passed to the
		// thread as its per-read request.
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				samplingRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);

		File file = new File(filePath);
		FileOutputStream fileOutput = null;
		try {
			fileOutput = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			Logger.w(TAG, "Failed to create file: " + filePath, e);
			audioRecord.release();
			if (file.exists()) {
				file.delete();
			}
			return false;
		}

		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			Logger.w(TAG, "Failed to startRecording.", e);
			audioRecord.release();
			try {
				fileOutput.close();
			} catch (IOException e1) {
				Logger.d(TAG, "", e1);
			}
			if (file.exists()) {
				file.delete();
			}
			return false;
		}

		// Mono input and output at the same rate with a bitrate argument of 32. It runs only after
		// capture has begun, so none of the failure paths above need to close the encoder.
		Mp3Lame.init(samplingRate, 1, samplingRate, 32);

		mThread = new Mp3RecordThread(audioRecord, fileOutput, samplingRate,
				minBufferSize, maxDuration, getHandler());
		// The flag is set before the thread starts, so the loop's first check sees true.
		mThread.setRecording(true);
		mThread.start();

		return true;
	}

	@Override
	protected void onStopping() {
		if (mThread != null) {
			mThread.setRecording(false);
			// Clearing the flag is what ends the loop, since the thread checks it before each
			// read.
			mThread.interrupt();
			try {
				// Waits for the thread to encode, write and flush what it has read before the
				// native encoder is closed.
				mThread.join();
			} catch (InterruptedException e) {
			}
			mThread = null;
		}

		// Runs after the join so the encoder is not closed while the thread may still be encoding
		// or flushing.
		Mp3Lame.close();
	}

	@Override
	protected double calculateVolumeLevel() {
		Mp3RecordThread thread = mThread;
		// A peak of 32767 gives just under 7.0 and a peak of 0 gives 0; with no thread the level
		// is 0.
		return thread != null ? (7 * thread.getAmplitude() / 32768.0) : 0;
	}
}

/*
 * Runs the capture loop for Mp3Recorder on its own thread. It reads 16-bit PCM from an AudioRecord
 * that has already started, encodes each chunk with Mp3Lame and appends the output to the given
 * file stream. The loop runs while the volatile flag is true and also ends on the time limit or on
 * a read, encode or write failure. Each of these is reported to the Handler when one is set. After
 * the loop the thread flushes the encoder, closes the file and stops and releases the AudioRecord.
 */
package com.lorrirex.common.audio.mp3;

import android.media.AudioRecord;
import android.os.Handler;

import com.lorrirex.common.audio.AudioRecorder;
import com.lorrirex.common.log.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

class Mp3RecordThread extends Thread {
	private static final String TAG = "Mp3RecordThread";

	private volatile boolean mRecording = false;
	private AudioRecord mAudioRecord;
	private FileOutputStream mFileOutput;
	private int mSamplingRate;
	private int mMinBufferSize;
	private int mMaxDuration;
	/**
	 * Largest positive sample of the most recent chunk that produced output; 0 until then.
	 */
	private double mAmplitude;

	private Handler mHandler;

	public Mp3RecordThread(AudioRecord audioRecord, FileOutputStream fileOutput, int samplingRate,
			int minBufferSize, int maxDuration, Handler handler) {
		super("Mp3 Record Thread");
		this.mAudioRecord = audioRecord;
		this.mFileOutput = fileOutput;
		this.mSamplingRate = samplingRate;
		this.mMinBufferSize = minBufferSize;
		this.mMaxDuration = maxDuration;
		this.mHandler = handler;
		mAmplitude = 0;
	}

	/**
	 * @return the mRecording
	 */
	public boolean isRecording() {
		return mRecording;
	}

	/**
	 * @param recording
	 *            the mRecording to set
	 */
	public void setRecording(boolean recording) {
		this.mRecording = recording;
	}

	public double getAmplitude() {
		return mAmplitude;
	}

	@Override
	public void run() {
		// Audio priority helps the thread keep up with the capture buffer.
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		// Holds five seconds of mono 16-bit samples: at 8000 Hz that is 8000 * 2 * 1 * 5 = 80000
		// shorts. Each read fills at most mMinBufferSize of them from the start.
		short[] buffer = new short[mSamplingRate * (16 / 8) * 1 * 5];
		// For 80000 shorts this is 7200 + 80000 * 2 * 1.25 = 207200 bytes, enough to hold the
		// encoder output for a full buffer.
		byte[] mp3buffer = new byte[(int) (7200.0 + buffer.length * 2 * 1.25)];

		long startTime = new Date().getTime();

		while (mRecording) {
			// Checked before each read, so with maxDuration 60000 the loop sends the limit message
			// and stops on the first pass after 60 s.
			if (mMaxDuration > 0 && new Date().getTime() - startTime > mMaxDuration) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(AudioRecorder.AUDIO_RECORDER_MAX_DURATION_REACHED);
				}
				break;
			}

			// A negative result is an AudioRecord error code, 0 means nothing was delivered, and a
			// positive value is the number of shorts read.
			int readSize = mAudioRecord.read(buffer, 0, mMinBufferSize);
			if (readSize < 0) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(AudioRecorder.AUDIO_RECORDER_ERROR_RECORD);
				}

				Logger.w(TAG, "Failed to mAudioRecord.read");
				break;
			} else if (readSize == 0) {
				;
			} else {
				// The single mono buffer is passed as both left and right input, matching the one
				// input channel given to Mp3Lame.init.
				int encodedSize = Mp3Lame.encode(buffer, buffer, readSize, mp3buffer);
				// A negative count is an encoder error; it is reported as a record error and the
				// loop ends.
				if (encodedSize < 0) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(AudioRecorder.AUDIO_RECORDER_ERROR_RECORD);
					}

					Logger.w(TAG, "Failed to Mp3Lame.encode");
					break;
				}

				// What was read before a stop is written too.
				if (encodedSize > 0) {
					try {
						mFileOutput.write(mp3buffer, 0, encodedSize);
					} catch (IOException e) {
						if (mHandler != null) {
							mHandler.sendEmptyMessage(AudioRecorder.AUDIO_RECORDER_ERROR_FILE);
						}

						Logger.w(TAG, "Failed to write file.", e);
						break;
					}

					// Updated only after a successful write, so the volume level tracks audio that
					// reached the file.
					this.mAmplitude = calculateAmplitude(buffer, readSize);
				}
			}
		}

		// The flush runs however the loop ended.
		int flushResult = Mp3Lame.flush(mp3buffer);
		// A negative flush result is reported as a record error and nothing more is written; a
		// positive one is the byte count of trailing frames.
		if (flushResult < 0) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(AudioRecorder.AUDIO_RECORDER_ERROR_RECORD);
			}

			Logger.w(TAG, "Mp3Lame.flush");
		} else if (flushResult > 0) {
			try {
				mFileOutput.write(mp3buffer, 0, flushResult);
			} catch (IOException e) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(AudioRecorder.AUDIO_RECORDER_ERROR_FILE);
				}

				Logger.w(TAG, "Failed to write file", e);
			}
		}

		// Mp3Recorder keeps no reference to the stream or the AudioRecord, so this thread closes
		// and releases both.
		try {
			mFileOutput.close();
		} catch (IOException e) {
			Logger.d(TAG, "", e);
		}

		try {
			mAudioRecord.stop();
		} catch (IllegalStateException e) {
			Logger.d(TAG, "", e);
		}
		mAudioRecord.release();
	}

	/**
	 * Only positive peaks count: samples {-20000, 300, 1200} give 1200, and a chunk of only
	 * negative samples gives 0.
	 */
	private double calculateAmplitude(short[] buffer, int readSamples) {
		double amplitude = 0;
		for (int i = 0; i < readSamples; i++) {
			if ((buffer[i]) > amplitude) {
				amplitude = buffer[i];
			}
		}

		return amplitude;
	}
}

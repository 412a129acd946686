/*
 * Declares static native MP3 encoder calls backed by the mp3lame library, which is loaded once
 * when the class initializes. The four-argument init calls the five-argument one with quality 7.
 */
package com.lorrirex.common.audio.mp3;

public class Mp3Lame {
	static {
		System.loadLibrary("mp3lame");
	}

	public static void init(int inSamplerate, int inChannel,
			int outSamplerate, int outBitrate) {
		init(inSamplerate, inChannel, outSamplerate, outBitrate, 7);
	}

	public native static void init(int inSamplerate, int inChannel,
			int outSamplerate, int outBitrate, int quality);

	public native static int encode(short[] buffer_l, short[] buffer_r,
			int samples, byte[] mp3buf);

	public native static int flush(byte[] mp3buf);

	public native static void close();
}

/*
 * Process-wide holder of session state (dynamic key, device token, user id) and of one DataBuilder
 * and one DataParser, and the factory for ciphers keyed either by the fixed default key or by the
 * dynamic key. A new cipher object is built on every call.
 */
package com.lorrirex.common.data;

import com.lorrirex.common.cipher.AESCipher;
import com.lorrirex.common.cipher.BaseCipher;
import com.lorrirex.common.cipher.DESCipher;
import com.lorrirex.common.cipher.DESedeCipher;
import com.lorrirex.common.cipher.NoneCipher;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.log.Logger;

public class DataManager {

	public static final String CHARSET_NAME = "utf-8";

	/**
	 * Mutable global choice read by the no-argument cipher getters and copied into each new
	 * DataParam, so a change affects only params created afterwards.
	 */
	public static CipherType CIPHER_TYPE = CipherType.AES;

	private static final String DEFAULT_KEY = "YOUR_DEFAULT_KEY";

	private String dynamicKey;

	private String deviceToken;

	private String userId = "";
	
	private String TAG = "Datamanager";

	private DataBuilder mDataBuilder;

	private DataParser mDataParser;

	/**
	 * volatile so the double-checked locking in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile DataManager mInstance;

	private DataManager() {
		mDataBuilder = new DataBuilder();
		mDataParser = new DataParser();
	}

	public static DataManager getInstance() {
		if (mInstance == null) {
			synchronized (DataManager.class) {
				if (mInstance == null) {
					mInstance = new DataManager();
				}
			}
		}
		return mInstance;
	}

	public DataBuilder getDataBuilder() {
		return mDataBuilder;
	}

	public DataParser getDataParser() {
		return mDataParser;
	}

	public String getDynamicKey() {
		return dynamicKey;
	}

	public void setDynamicKey(String key) {
		dynamicKey = key;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String token) {
		deviceToken = token;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		// Null is stored as "", so getUserId never returns null.
		this.userId = userId == null ? "" : userId;
	}

	public BaseCipher getDynamicCipher() {
		return getCipher(CIPHER_TYPE, dynamicKey);
	}

	public BaseCipher getDynamicCipher(CipherType cipherType) {
		return getCipher(cipherType, dynamicKey);
	}

	public BaseCipher getDefaultCipher(CipherType cipherType) {
		return getCipher(cipherType, DEFAULT_KEY);
	}
	
	public BaseCipher getDefaultCipher() {
		return getCipher(CIPHER_TYPE, DEFAULT_KEY);
	}

	/**
	 * Types not listed fall to NoneCipher. Any construction failure, including the
	 * NullPointerException a null cipherType raises in the switch, is logged and yields null.
	 */
	private BaseCipher getCipher(CipherType cipherType, String key) {
		try {
			switch (cipherType) {
			case DESede:
				return new DESedeCipher(key, false);
			case AES:
				return new AESCipher(key, false);
			case DES:
				return new DESCipher(key, false);
			default:
				return new NoneCipher();
			}
		} catch (Exception e) {
			Logger.e(TAG, "", e);
		}
		return null;
	}
}

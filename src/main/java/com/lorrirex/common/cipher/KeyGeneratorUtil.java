/*
 * Creates secret keys with the JCA KeyGenerator for the algorithm named by a CipherType, returning
 * either the SecretKey itself or Base64 text of its encoded bytes. Overloads taking keywidth call
 * init first to set the key size; the others keep the provider's default size. A missing algorithm
 * is logged and gives an empty string or null, not an exception.
 */
package com.lorrirex.common.cipher;

import android.util.Base64;

import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.log.Logger;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * 密钥生成工具类
 *
 */
public class KeyGeneratorUtil {
	private final static String TAG = "KeyGeneratorUtil";
	/**
	 * 指定规则生成Base64编码形式的密钥。
	 * @param cipherType 密钥类型
	 * @return Base64编码的密钥，算法不支持时返回空字符串
	 */
	public static String generateBase64Key(CipherType cipherType) {
		try {
			KeyGenerator keygen = KeyGenerator
					.getInstance(cipherType.getName());
			SecretKey secretKey = keygen.generateKey();
			byte[] keyByte = secretKey.getEncoded();
			// The Base64.DEFAULT text can be passed to BaseCipher's constructor with isBase64
			// true, which decodes it with the same flag.
			return Base64.encodeToString(keyByte, Base64.DEFAULT);
		} catch (NoSuchAlgorithmException e) {
			Logger.e(TAG,"", e);
			return "";
		}
	}

	public static String generateBase64Key(CipherType cipherType, int keywidth) {
		try {
			KeyGenerator keygen = KeyGenerator
					.getInstance(cipherType.getName());
			// An unsupported size throws InvalidParameterException, which is unchecked and not
			// caught here.
			keygen.init(keywidth);
			SecretKey secretKey = keygen.generateKey();
			byte[] keyByte = secretKey.getEncoded();
			return Base64.encodeToString(keyByte, Base64.DEFAULT);
		} catch (NoSuchAlgorithmException e) {
			Logger.e(TAG, "", e);
			return "";
		}
	}

	public static SecretKey generateKey(CipherType cipherType) {
		try {
			KeyGenerator keygen = KeyGenerator
					.getInstance(cipherType.getName());
			return keygen.generateKey();
		} catch (NoSuchAlgorithmException e) {
			Logger.e(TAG, "", e);
			// Callers must check for null before building a BaseCipher from this key.
			return null;
		}
	}

	public static SecretKey generateKey(CipherType cipherType, int keywidth) {
		try {
			KeyGenerator keygen = KeyGenerator
					.getInstance(cipherType.getName());
			keygen.init(keywidth);
			return keygen.generateKey();
		} catch (NoSuchAlgorithmException e) {
			Logger.e(TAG, "", e);
			return null;
		}
	}
}

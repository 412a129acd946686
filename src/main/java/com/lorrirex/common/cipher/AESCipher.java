package com.lorrirex.common.cipher;

import com.lorrirex.common.enums.CipherType;

import java.io.UnsupportedEncodingException;

/**
 * AES cipher; the key is Base64 or plain text.
 */
public class AESCipher extends BaseCipher {

	/**
	 * isBase64 tells the base class whether key is Base64 text or plain text.
	 */
	public AESCipher(String key, boolean isBase64) throws UnsupportedEncodingException {
		super(CipherType.AES, key, isBase64);
	}
}

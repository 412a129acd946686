package com.lorrirex.common.cipher;

import com.lorrirex.common.enums.CipherType;

import java.io.UnsupportedEncodingException;

/**
 * DESede cipher; the key is Base64 or plain text.
 */
public class DESedeCipher extends BaseCipher {

	/**
	 * isBase64 tells the base class whether key is Base64 text or plain text.
	 */
	public DESedeCipher(String key, boolean isBase64) throws UnsupportedEncodingException {
		super(CipherType.DESede, key, isBase64);
	}
}

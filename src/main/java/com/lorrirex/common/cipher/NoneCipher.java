/*
 * A BaseCipher of type None, made without any key argument.
 */
package com.lorrirex.common.cipher;

import com.lorrirex.common.enums.CipherType;

/**
 * Passes text through unchanged.
 */
public class NoneCipher extends BaseCipher {

	public NoneCipher() {
		super(CipherType.None);
	}
}

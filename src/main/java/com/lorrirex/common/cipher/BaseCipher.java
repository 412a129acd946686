package com.lorrirex.common.cipher;

import android.util.Base64;

import com.lorrirex.common.enums.CipherType;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密解密类基础类 各基础类的基本设计模式为：使用key的值直接设计加密解密接口。
 * 
 * */
public abstract class BaseCipher {
	/**
	 * Used both for raw key strings and for plaintext bytes, so encrypt and decrypt must keep the
	 * same charset or round-tripped text changes.
	 */
	public static final String CHARSET_NAME = "utf-8";
	private CipherType cipherType; //加解密的类型
	/**
	 * 加解密的的key
	 */
	private SecretKey secretKey = null;

	/**
	 * secretKey stays null here, so this form only works when cipherType is None; otherwise
	 * Cipher.init gets a null key and throws InvalidKeyException.
	 */
	protected BaseCipher(CipherType cipherType) {
		this.cipherType = cipherType;
	}

	/**
	 * 构造方法
	 * @param cipherType 密码类型
	 * @param key 密钥的字符串
	 * @param isBase64 密钥是Base64还是直接数据字符串
	 * @throws UnsupportedEncodingException 不支持的编码错误
	 */
	protected BaseCipher(CipherType cipherType, String key, boolean isBase64)
			throws UnsupportedEncodingException {
		this.cipherType = cipherType;
		// With None no key is built, so key may be null or malformed without error.
		if (cipherType != CipherType.None) {
			// The decoded byte length must be one the algorithm accepts, or init later throws
			// InvalidKeyException.
			byte[] keyByte = isBase64 ? Base64.decode(key, Base64.DEFAULT)
					: key.getBytes(CHARSET_NAME);
			// getName() serves as both the key algorithm and the Cipher transformation, so it must
			// be valid for both.
			this.secretKey = new SecretKeySpec(keyByte, cipherType.getName());
		}
	}

	protected BaseCipher(CipherType cipherType, SecretKey key) {
		this.cipherType = cipherType;
		this.secretKey = key;
	}
	/**
	 *  加密一个字符串数据<br/>
	 *    加密算法为 cipherType 的类型 <br/>
	 *  加密的结果进行Base64的编码.
	 * @param plainText 需要加密的数据字符串
	 * @return 返回的为Base64编码后的加密后数据
	 * @throws NoSuchAlgorithmException 算法找不到
	 * @throws NoSuchPaddingException 填充算法有问题
	 * @throws UnsupportedEncodingException 编码有问题
	 * @throws InvalidKeyException 密钥无效
	 * @throws BadPaddingException 错误的填充
	 * @throws IllegalBlockSizeException 错误的数据块大小
	 * 
	 */
	public String encrypt(String plainText) throws NoSuchAlgorithmException,
			NoSuchPaddingException, UnsupportedEncodingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// None passes text through without Base64, and decrypt mirrors this, so output stays
		// plaintext.
		if (cipherType == CipherType.None) {
			return plainText;
		}
		// A new Cipher per call keeps concurrent calls from sharing one instance's state.
		Cipher cipher = Cipher.getInstance(cipherType.getName());
		byte[] inBytes = plainText.getBytes(CHARSET_NAME);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] outBytes = cipher.doFinal(inBytes);
		// Base64.DEFAULT wraps lines and appends a newline, e.g. 16 bytes give 24 characters plus
		// "\n"; decrypt must use a flag that tolerates these.
		return Base64.encodeToString(outBytes, Base64.DEFAULT);
	}

	/**
	 *  解密一个密文数据<br/>
	 *    解密算法为 cipherType 的类型 <br/>
	 *  输入密文的结果原文.
	 * @param cipherText Base64编码的密文数据
	 * @return 解密后的原文
	 * @throws NoSuchAlgorithmException 算法找不到
	 * @throws NoSuchPaddingException 填充算法有问题
	 * @throws UnsupportedEncodingException 编码有问题
	 * @throws InvalidKeyException 密钥无效
	 * @throws BadPaddingException 错误的填充
	 * @throws IllegalBlockSizeException 错误的数据块大小
	 */
	public String decrypt(String cipherText) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException {
		if (cipherType == CipherType.None) {
			return cipherText;
		}
		Cipher cipher = Cipher.getInstance(cipherType.getName());
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		byte[] decodeBytes = Base64.decode(cipherText, Base64.DEFAULT);
		byte[] result = cipher.doFinal(decodeBytes);
		// Must use the same charset as encrypt.
		return new String(result, CHARSET_NAME);
	}
}

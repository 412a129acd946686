/*
 * Decodes server responses into DataResult. parseToDataResult URL-decodes the text, reads the
 * envelope's protocol version and cipher code, then passes its "data" member to one of two paths:
 * plain, where data is already a map, or encrypted, where data is decrypted with the default key
 * and its body decrypted again with the key named by isdefault. Each failure stops processing,
 * sets errorCode "-1" and stores the decoded response text in result; envelope and body errors
 * fill separate fields.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrirex.common.cipher.BaseCipher;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DataParser {

	private static final String TAG = "DataParser";
	private ObjectMapper mapper = null;

	public DataParser() {
		mapper = JsonUtil.getJsonObjectMapper();
	}

	public String parseToString(String data)
			throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {
		// Uses the default key with the global CIPHER_TYPE, not a type read from the response.
		data = URLDecoder.decode(data, DataManager.CHARSET_NAME);
		return DataManager.getInstance().getDefaultCipher().decrypt(data);
	}

	public DataResult parseToDataResult(String dataResultStr) {
		DataResult result = new DataResult();
		String msg = null;
		Map<String, Object> srcMap = null;
		try {
			dataResultStr = URLDecoder.decode(dataResultStr,
					DataManager.CHARSET_NAME);
			// Any failure here, including a missing protocolversion or encrytype key (toString on
			// null) or a code that does not fit in a byte, lands in the catch below.
			srcMap = mapper.readValue(dataResultStr, Map.class);
			result.setProtocolVesion(srcMap.get("protocolversion").toString());
			result.setCipherType(CipherType.valueOf(Byte.parseByte(srcMap.get("encrytype").toString())));
		} catch (Exception e) {
			Logger.e(TAG, "Failed to check data.", e);
			msg = "Failed to check data: " + e.toString();
		}
		if (msg != null) {
			result.setErrorCode("-1");
			result.setErrorMessage(msg);
			// If URL decoding itself failed, dataResultStr is still the raw input.
			result.setResult(dataResultStr);
			return result;
		}
		if (!srcMap.containsKey("data")) {
			result.setErrorCode("-1");
			result.setErrorMessage("'data' does not exist.");
			result.setResult(dataResultStr);
			return result;
		}

		Object data = srcMap.get("data");
		if (result.getCipherType() == CipherType.None) {
			noEncryptParse(dataResultStr, result, data);
		} else {
			encryptParse(dataResultStr, result, data);
		}
		return result;
	}

	private void noEncryptParse(String dataResultStr, DataResult result,
			Object data) {
		if (!(data instanceof Map)) {
			result.setErrorCode("-1");
			result.setErrorMessage("'data' format is invalid.");
			result.setResult(dataResultStr);
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> datamap = (Map<String, Object>) data;
		Object body = datamap.get("body");
		// Missing envelope keys fall back to "-1" and a placeholder message; the envelope message
		// key is spelled "errormassage" while the body's is "errormessage".
		result.setErrorCode(datamap.containsKey("error") ? datamap.get("error")
				.toString() : "-1");
		result.setErrorMessage(datamap.containsKey("errormassage") ? datamap
				.get("errormassage").toString() : "'errormassage' does not exist");

		if (body == null) {
			result.setErrorCode("-1");
			result.setErrorMessage("'body' does not exist.");
			result.setResult(dataResultStr);
			return;
		}
		// A body that is present but not a map leaves the business fields null and result at its
		// empty default.
		if (body instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> bodymap = (Map<String, Object>) body;
			result.setBusinessErrorCode(bodymap.containsKey("error") ? bodymap
					.get("error").toString() : "-1");
			result.setBusinessErrorMessage(bodymap.containsKey("errormessage") ? bodymap
					.get("errormessage").toString() : "'errormessage' does not exist");
			try {
				// result holds the body's "result" member re-serialized as JSON text; a missing
				// member becomes the text "null".
				result.setResult(mapper.writeValueAsString(bodymap.get("result")));
			} catch (JsonProcessingException e) {
				Logger.e(TAG, "Read 'result' failed.", e);
				result.setBusinessErrorCode("-1");
				result.setBusinessErrorMessage("Read 'result' failed: "
						+ e.toString());
				result.setResult(dataResultStr);
			}
		}
	}

	private void encryptParse(String dataResultStr, DataResult result,
			Object src) {
		CipherType cipherType = result.getCipherType();
		// The outer layer is always opened with the default key; a null cipher from DataManager
		// surfaces as an exception in the decrypt below.
		BaseCipher c = DataManager.getInstance().getDefaultCipher(cipherType);
		String temp = src.toString();
		String data = null;
		try {
			data = c.decrypt(temp);
		} catch (Exception e) {
			Logger.e(TAG, "Decrypt 'data' failed: " + temp, e);
			result.setErrorCode("-1");
			result.setErrorMessage("Decrypt 'data' failed: " + e.toString());
			result.setResult(dataResultStr);
			return;
		}
		Map<String, Object> datamap = null;
		try {
			datamap = mapper.readValue(data, Map.class);
		} catch (Exception e) {
			Logger.e(TAG, "Read 'data' json failed: " + data, e);
			result.setErrorCode("-1");
			result.setErrorMessage("Read 'data' json failed: " + e.toString());
			result.setResult(dataResultStr);
			return;
		}
		Object body = datamap.get("body");
		// A missing isdefault counts as default; when present only the string "1" does, so a
		// numeric 1 in the JSON selects the dynamic key.
		boolean isDefault = datamap.containsKey("isdefault") ? "1"
				.equals(datamap.get("isdefault")) : true;
		if (!isDefault)
			c = DataManager.getInstance().getDynamicCipher(cipherType);
		// Envelope error fields are set before the body is checked, and any later failure
		// overwrites them with "-1".
		result.setErrorCode(datamap.containsKey("error") ? datamap.get("error")
				.toString() : "-1");
		result.setErrorMessage(datamap.containsKey("errormassage") ? datamap
				.get("errormassage").toString() : "'errormassage' does not exist");

		if (body == null) {
			result.setErrorCode("-1");
			result.setErrorMessage("'body' does not exist.");
			result.setResult(dataResultStr);
			return;
		}
		temp = body.toString();
		data = null;
		try {
			data = c.decrypt(temp);
		} catch (Exception e) {
			Logger.e(TAG, "Decrypt 'body' failed: " + temp, e);
			result.setErrorCode("-1");
			result.setErrorMessage("Decrypt 'body' failed: " + e.toString());
			result.setResult(dataResultStr);
			return;
		}
		Map<String, Object> bodymap = null;
		try {
			bodymap = mapper.readValue(data, Map.class);
		} catch (Exception e) {
			Logger.e(TAG, "Read 'body' json failed: " + data, e);
			result.setErrorCode("-1");
			result.setErrorMessage("Read 'body' json failed: " + e.toString());
			result.setResult(dataResultStr);
			return;
		}
		// Same business-field rules as the plain path.
		result.setBusinessErrorCode(bodymap.containsKey("error") ? bodymap
				.get("error").toString() : "-1");
		result.setBusinessErrorMessage(bodymap.containsKey("errormessage") ? bodymap
				.get("errormessage").toString() : "'errormessage' does not exist");
		try {
			result.setResult(mapper.writeValueAsString(bodymap.get("result")));
		} catch (JsonProcessingException e) {
			Logger.e(TAG, "Read 'result' failed.", e);
			result.setBusinessErrorCode("-1");
			result.setBusinessErrorMessage("Read 'result' failed: "
					+ e.toString());
			result.setResult(dataResultStr);
		}
	}

	/**
	 * Raw byte responses pass through unchanged.
	 */
	public byte[] parseToBuffer(byte[] data) {
		return data;
	}
}

/*
 * Turns a DataParam into the single form field "json": an envelope map holding the cipher code,
 * the protocol version and the request under "data", serialized and then URL-encoded as UTF-8. For
 * encrypted types the body is first encrypted with the default or dynamic cipher, and the whole
 * request is then encrypted again with the default cipher.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrirex.common.cipher.BaseCipher;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.log.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DataBuilder {

	private static final String TAG = "DataBuilder";

	public List<NameValuePair> build(DataParam data) {
		String jsonStr = "";
		ObjectMapper mapper = JsonUtil.getJsonObjectMapper();
		try {
			// Only the string "1" selects the fixed default key for the inner body; any other
			// value uses the session's dynamic key.
			boolean isDefault = "1".equals(data.isDefault());
			CipherType encrytype = data.getCipherType();
			Map<String, Object> datamap = new HashMap<String, Object>();

			datamap.put("encrytype",
					String.valueOf(data.getCipherType().value()));
			datamap.put("protocolversion", data.getProtocolVesion());
			if (encrytype == CipherType.None) {
				mapper.addMixInAnnotations(DataParam.class,
						BodyStringFilter.class);
				mapper.setPropertyNamingStrategy(new BodyPropertyNamingStrategy());
				datamap.put("data", data);
			} else {
				String json = mapper.writeValueAsString(data.getBodyData());
				BaseCipher c = isDefault ? DataManager.getInstance().getDefaultCipher(encrytype) : DataManager.getInstance().getDynamicCipher(encrytype);
				data.setBodyString(c.encrypt(json));
				mapper.addMixInAnnotations(DataParam.class,
						BodyDataFilter.class);
				mapper.setPropertyNamingStrategy(new BodyPropertyNamingStrategy());
				// The outer layer always uses the default key, even when the body was sealed with
				// the dynamic key; this matches DataParser, which decrypts with the default key
				// first and reads isdefault to pick the body key.
				datamap.put("data", DataManager.getInstance().getDefaultCipher(encrytype).encrypt(mapper.writeValueAsString(data)));
			}
			jsonStr = mapper.writeValueAsString(datamap);
			jsonStr = URLEncoder.encode(jsonStr,"utf-8");
		} catch (Exception e) {
			// Failures are only logged, and the pair is still returned with jsonStr as it stood,
			// empty if the envelope was never written.
			Logger.e(TAG, "", e);
		}
		NameValuePair valuePair = new BasicNameValuePair("json", jsonStr);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(valuePair);
		return nameValuePairs;
	}

	/**
	 * Raw byte payloads pass through unchanged.
	 */
	public byte[] build(byte[] data) {
		return data;
	}
}

package com.lorrirex.common.data;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {

	/**
	 * A new mapper on each call, since callers add mix-ins and a naming strategy to it; reads
	 * ignore unknown properties.
	 */
	public static ObjectMapper getJsonObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		// Without this, a property the target class lacks would make the whole read fail.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper;
	}
}

package com.lorrirex.common.data;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads "1" or "true" (in any case, quoted or not) as true, anything else as false.
 */
public class CustomBooleanDeserialize extends JsonDeserializer<Boolean> {

	@Override
	public Boolean deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		// getText gives the token's own text, so 1, "1", true and "TRUE" match, while 2 or 1.0
		// read as false.
		String text = p.getText();
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}
}

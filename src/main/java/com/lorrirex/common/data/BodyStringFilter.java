package com.lorrirex.common.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Mix-in for {@link DataParam} that leaves out the enciphered body text, so the body object is
 * written (as "body", see {@link BodyPropertyNamingStrategy}).
 */
abstract class BodyStringFilter {

	/**
	 * Ignoring this getter drops the enciphered body text from the written JSON.
	 */
	@JsonIgnore
	public abstract String getBodyString();
}

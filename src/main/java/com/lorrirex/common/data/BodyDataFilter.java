package com.lorrirex.common.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Mix-in for {@link DataParam} that leaves out the body object, so the enciphered body text is
 * written (as "body", see {@link BodyPropertyNamingStrategy}).
 */
abstract class BodyDataFilter {

	/**
	 * Ignoring this getter drops the body object from the written JSON.
	 */
	@JsonIgnore
	public abstract DataParam.BodyData getBodyData();
}

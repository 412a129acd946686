/*
 * Outcome of parsing one response, with two error levels: errorCode and errorMessage come from the
 * envelope, businessErrorCode and businessErrorMessage from the body. DataParser sets errorCode
 * "-1" on every parse failure, and in that case result holds the decoded response text.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.log.Logger;

import java.io.Serializable;

public class DataResult implements Serializable {

	private static final String TAG = "DataResult";
	
	private static final long serialVersionUID = -3174078021348223150L;

	private String protocolVesion;

	private CipherType cipherType;

	/**
	 * Body result as JSON text, or the decoded response text on failure; starts empty.
	 */
	private String result = "";

	private String errorCode;

	private String errorMessage;

	/**
	 * Stays null when the body is not a JSON object.
	 */
	private String businessErrorCode;

	private String businessErrorMessage;

	public String getProtocolVesion() {
		return protocolVesion;
	}

	public CipherType getCipherType() {
		return cipherType;
	}

	public String getResult() {
		return result;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getBusinessErrorCode() {
		return businessErrorCode;
	}

	public String getBusinessErrorMessage() {
		return businessErrorMessage;
	}

	public void setProtocolVesion(String protocolVesion) {
		this.protocolVesion = protocolVesion;
	}

	public void setCipherType(CipherType cipherType) {
		this.cipherType = cipherType;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setBusinessErrorCode(String businessErrorCode) {
		this.businessErrorCode = businessErrorCode;
	}

	public void setBusinessErrorMessage(String businessErrorMessage) {
		this.businessErrorMessage = businessErrorMessage;
	}

	@Override
	public String toString() {
		// Returns "" instead of throwing if Jackson cannot serialize this object.
		String msg = "";
		try {
			msg = JsonUtil.getJsonObjectMapper().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			Logger.e(TAG, "", e);
		}
		return msg;
	}
}

/*
 * Request payload serialized by DataBuilder. The constructor copies the user id, device token and
 * global cipher type from DataManager once, so later changes there do not reach an existing
 * instance. Protocol version and cipher type are kept out of this object's JSON and travel in the
 * outer envelope instead. The body is held either as bodyData or as its encrypted string, and
 * which one is written as "body" is decided at serialization time.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.log.Logger;

import java.io.Serializable;
import java.util.Map;

public class DataParam implements Serializable {

	private static final long serialVersionUID = -506618299570996348L;

	private static final String TAG = "DataParam";

	private BodyData bodyData;

	/**
	 * Starts empty; DataBuilder fills it with the encrypted body only for encrypted cipher types.
	 */
	private String bodyString = "";

	@JsonIgnore
	private String protocolVesion;

	@JsonIgnore
	private CipherType cipherType;

	private String userId;

	private String deviceToken;

	private String isDefault;

	public DataParam() {
		DataManager manager = DataManager.getInstance();
		this.protocolVesion = "1.0";
		this.cipherType = DataManager.CIPHER_TYPE;
		this.userId = manager.getUserId();
		this.deviceToken = manager.getDeviceToken();
		this.isDefault = "0";
	}

	public String getProtocolVesion() {
		return protocolVesion;
	}

	public void setProtocolVesion(String protocolVesion) {
		this.protocolVesion = protocolVesion;
	}

	public CipherType getCipherType() {
		return cipherType;
	}

	public void setCipherType(CipherType cipherType) {
		this.cipherType = cipherType;
	}

	@JsonProperty(value = "user")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@JsonProperty(value = "devicetoken")
	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	/**
	 * Annotated so Jackson writes it as "isdefault" although its name is not a getter name; its
	 * value is "1" or "0", as set by setDefault or the constructor.
	 */
	@JsonProperty(value = "isdefault")
	protected String isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault ? "1" : "0";
	}

	public String getBodyString() {
		return bodyString;
	}

	/**
	 * Encrypted body data
	 * 
	 * @param bodyString
	 */
	protected void setBodyString(String bodyString) {
		this.bodyString = bodyString;
	}

	public BodyData getBodyData() {
		return bodyData;
	}

	protected void setBodyData(final BodyData bodyData) {
		this.bodyData = bodyData;
	}

	protected class BodyData implements Serializable {

		private static final long serialVersionUID = 7035470166922797899L;

	}

	@Override
	public String toString() {
		// If serialization fails, Object's default string is returned instead.
		try {
			return JsonUtil.getJsonObjectMapper().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			Logger.e(TAG, e);
			return super.toString();
		}
	}

	public void setParams(Map<String, Object> params) {
	}

}

/*
 * Holds the update record the server returns, filled by Jackson through annotated setters whose
 * JSON keys differ from the field names, for example "serverurl" for url and "description" for
 * remark. UpdateManager parses it from the server reply and caches it. Its download step then
 * reads the file guid, file size and latest version from it. toString writes the object back out
 * as JSON.
 */
package com.lorrirex.common.update;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.lorrirex.common.data.CustomBooleanDeserialize;
import com.lorrirex.common.data.JsonUtil;
import com.lorrirex.common.log.Logger;

/**
 * 版本信息
 */
public class UpdateInfo {
	private static final String TAG = "UpdateInfo";
	
	/**更新地址*/
	private String url = null;
	/**文件的guid*/
	private String fileGuid = null;
	/**服务器文件路径*/
	private String serverFilePath = null;
	/**服务器新版本文件大小*/
	private long fileSize = 0;
	/**最新版本*/
	private String latestVersion = null;
	/**更新备注*/
	private String remark = null;
	/**强制更新*/
	private boolean forced = false;
	/**是否有新版本*/
	private boolean hasNewVersion = false;
	
	/**
	 * Jackson binds the server key "serverurl" to this setter. The Java property name is not used
	 * when reading.
	 */
	@JsonProperty("serverurl")
	public void setUrl(String url){
		this.url = url;
	}
	
	public String getUrl(){
		return this.url;
	}
	@JsonProperty("fileguid")
	public void setFileGuid(String fileGuid) {
		this.fileGuid = fileGuid;
	}
	public String getFileGuid(){
		return this.fileGuid;
	}
	
	/**
	 * The server key "filepath" fills serverFilePath, so the JSON name and the field name differ
	 * here too.
	 */
	@JsonProperty("filepath")
	public void setServerFilePath(String filePath) {
		this.serverFilePath = filePath;
	}

	public String getServerFilePath() {
		return this.serverFilePath;
	}
	@JsonProperty("filesize")
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getFileSize() {
		return this.fileSize;
	}
	
	

	@JsonProperty("latestversion")
	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	public String getLatestVersion(){
		return this.latestVersion;
	}
	
	@JsonProperty("description")
	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRemark(){
		return this.remark;
	}


	/**
	 * "mandatory" is parsed by CustomBooleanDeserialize instead of Jackson's default boolean
	 * handling. The same applies to "upgradeflag" below.
	 */
	@JsonProperty("mandatory")
	@JsonDeserialize(using = CustomBooleanDeserialize.class)
	public void setForced(boolean forced) {
		this.forced = forced;
	}

	public boolean isForced(){
		return this.forced;
	}
	
	@JsonProperty("upgradeflag")
	@JsonDeserialize(using = CustomBooleanDeserialize.class)
	public void setHasNewVersion(boolean hasNewVersion) {
		this.hasNewVersion = hasNewVersion;
	}
	
	public boolean hasNewVersion() {
		return hasNewVersion;
	}

	@Override
	public String toString() {
		try {
			// Serializes with the shared mapper from JsonUtil. If that fails, the exception is
			// logged and the default Object.toString result (class name and hash) is returned.
			return JsonUtil.getJsonObjectMapper().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			Logger.e(TAG, "", e);
		}
		return super.toString();
	}
}

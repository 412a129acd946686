package com.lorrirex.common.file;

/**
 * Outcome of one download request: 0 for success, else an error code with its message.
 */
public class FileDownloadResult {

	/**
	 * Starts at 0, so a result counts as success until an error code is set.
	 */
	private int mErrorCode = 0;
	private String mErrorMsg;

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int errorCode) {
		this.mErrorCode = errorCode;
	}

	public String getErrorMsg() {
		return mErrorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.mErrorMsg = errorMsg;
	}
}

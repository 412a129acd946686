/*
 * Serializable value pairing a file's GUID with the message of a failed transfer; the no-argument
 * constructor leaves both fields null until the setters fill them.
 */
package com.lorrirex.common.file;

import java.io.Serializable;

/**
 * 记录文件上传下载时发生的异常
 */
public class FileTransferError implements Serializable
{
	private static final long serialVersionUID = 5107758868832874935L;
	
	private String mFileGuid;
	private String mErrorMessage;
	
	public FileTransferError()
	{
		
	}
	
	public FileTransferError(String fileGuid, String errorMessage) {
		mFileGuid = fileGuid;
		mErrorMessage = errorMessage;
	}
	
	public String getFileGuid() {
		return mFileGuid;
	}

	public void setFileGuid(String fileGuid) {
		this.mFileGuid = fileGuid;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.mErrorMessage = errorMessage;
	}
}

/*
 * Serializable bean for one transfer that mirrors a T_File_Transfer row field for field;
 * FileTransferDbHelper fills it from the table and writes it back. The file name and extension are
 * derived from the path on first request and cached in transient fields. setFilePath clears that
 * cache, and after deserialization the cache is empty, so both values are recomputed when next
 * asked for.
 */
package com.lorrirex.common.file;

import com.lorrirex.common.enums.FileSecurityLevel;
import com.lorrirex.common.util.Util;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * 单个文件传输的Bean对象
 */
public class FileTransferItem implements Serializable
{
	private static final long serialVersionUID = -6756477756191566361L;
	
	/**
	 * Stays 0 until FileTransferDbHelper's insert copies the new row id into it.
	 */
	private long mId;
	private String mGuid;
	private boolean mIsDownload;
	/**
	 * The defaults of Normal and Default keep the database insert from failing on an item whose
	 * level or status was never set.
	 */
	private FileSecurityLevel mSecurityLevel = FileSecurityLevel.Normal;
	private String mUrl;
	private String mModuleCode;
	private FileTaskStatus mTaskStatus = FileTaskStatus.Default;
	private int mBlockTotalSize;
	private int mBlockCurrentSize;
	private Date mStartTime;
	private Date mEndTime;
	private long mFileSize;
	private String mFilePath;
	private transient String mFileName;
	private transient String mFileExtension;
	
	public long getId()
	{
		return mId;
	}

	public void setId(long id)
	{
		this.mId = id;
	}
	
	public String getGuid()
	{
		return mGuid;
	}

	public void setGuid(String guid)
	{
		this.mGuid = guid;
	}
	
	public boolean isDownload() 
	{
		return mIsDownload;
	}
	
	public void setDownload(boolean isDownload) 
	{
		this.mIsDownload = isDownload;
	}
	
	public FileSecurityLevel getSecurityLevel() 
	{
		return mSecurityLevel;
	}
	
	public void setSecurityLevel(FileSecurityLevel securityLevel) 
	{
		this.mSecurityLevel = securityLevel;
	}
	
	public String getUrl() 
	{
		return mUrl;
	}
	
	public void setUrl(String url) 
	{
		this.mUrl = url;
	}

	public String getModuleCode() {
		return mModuleCode;
	}

	public void setModuleCode(String moduleCode) {
		this.mModuleCode = moduleCode;
	}

	public FileTaskStatus getTaskStatus()
	{
		return mTaskStatus;
	}

	public void setTaskStatus(FileTaskStatus taskStatus) 
	{
		this.mTaskStatus = taskStatus;
	}
	
	public int getBlockTotalSize()
	{
		return mBlockTotalSize;
	}
	
	public void setBlockTotalSize(int blockTotalSize)
	{
		this.mBlockTotalSize = blockTotalSize;
	}
	
	public int getBlockCurrentSize()
	{
		return mBlockCurrentSize;
	}
	
	public void setBlockCurrentSize(int blockCurrentSize)
	{
		this.mBlockCurrentSize = blockCurrentSize;
	}
	
	public Date getStartTime()
	{
		return mStartTime;
	}
	
	public void setStartTime(Date time)
	{
		this.mStartTime = time;
	}
	
	public Date getEndTime() {
		return mEndTime;
	}

	public void setEndTime(Date endTime) {
		this.mEndTime = endTime;
	}
	
	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long fileSize) {
		this.mFileSize = fileSize;
	}
	
	public String getFilePath() 
	{
		return mFilePath;
	}

	public void setFilePath(String filePath)
	{
		this.mFilePath = filePath;
		// The name and extension are taken again from the new path.
		this.mFileName = null;
		this.mFileExtension = null;
	}
	
	/**
	 * Gets the file name.
	 */
	public String getFileName()
	{
		// Takes the text after the last File.separator, or the whole path when there is none
		// (lastIndexOf gives -1, plus 1 is 0). For example, "dir/a.txt" gives "a.txt"; a null or
		// empty path gives null.
		if(mFileName == null && !Util.isNullOrEmpty(mFilePath))
		{
			mFileName = mFilePath.substring(mFilePath.lastIndexOf(File.separator) + 1);
		}
		return mFileName;
	}
	
	/**
	 * 获取文件扩展名
	 */
	public String getFileExtension()
	{
		if(mFileExtension == null && !Util.isNullOrEmpty(mFilePath))
		{
			//文件名
			String fileName = getFileName();
			
			// The extension keeps its dot, so "a.tar.gz" gives ".gz". A name without a dot caches
			// "", which differs from the null returned when there is no path.
			if(fileName.lastIndexOf(".") == -1) 
			{
				mFileExtension = "";
			} 
			else 
			{
				//文件扩展名
				mFileExtension = fileName.substring(fileName.lastIndexOf("."));
			}
		}
		
		return mFileExtension;
	}
}

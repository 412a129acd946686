/*
 * Uploads one local file to the upload service block by block, resuming from the block count
 * stored on the transfer item. The constructor fills in a missing URL and file size.
 * doInBackground then records the start in the transfer database and loops, having uploadFile send
 * one Base64 block per request. Each confirmed block advances the stored count through a callback,
 * persists it and posts a progress message to the task's handler. When the count reaches the block
 * total, the task is marked completed and FileManager.finishTask is called from onPostExecute.
 */
package com.lorrirex.common.file.http;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrirex.common.core.Action;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.data.DataResult;
import com.lorrirex.common.data.FileDataParam;
import com.lorrirex.common.data.JsonUtil;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.enums.FileSecurityLevel;
import com.lorrirex.common.file.AbsFileAsyncTask;
import com.lorrirex.common.file.FileManager;
import com.lorrirex.common.file.FileTaskStatus;
import com.lorrirex.common.file.FileTransferDbHelper;
import com.lorrirex.common.file.FileTransferError;
import com.lorrirex.common.file.FileTransferItem;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.net.http.HttpClient;
import com.lorrirex.common.util.ServerTimeUtil;
import com.lorrirex.common.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The Integer result is the block count reached when the loop ends, which callers compare with the
 * block total to tell completion from a stop.
 */
public class FileUploadTask extends AbsFileAsyncTask<Integer, Integer> {

    private static final String TAG = "FileUploadTask";
    private FileManager mFileManager;
    private ObjectMapper mObjectMapper;
    private HttpClient mHttpClient;
    private FileTransferDbHelper mFileTransferDbHelper;

    /**
     * Rejects a missing, non-regular or empty file with IllegalArgumentException, but only when no
     * positive size is already set, so a resumed item with a stored size skips the disk check.
     */
    public FileUploadTask(Context context, FileTransferItem fileTransferItem) {
        super(context, fileTransferItem);
        this.mFileManager = FileManager.getInstance(context);
        if (fileTransferItem.getUrl() == null) {
            fileTransferItem.setUrl(this.mFileManager.getUploadServiceUrl());
        }
        if (fileTransferItem.getFileSize() <= 0) {
            File file = new File(fileTransferItem.getFilePath());
            if (!file.exists()) {
                throw new IllegalArgumentException("file not found: " + fileTransferItem.getFilePath());
            }
            if (!file.isFile()) {
                throw new IllegalArgumentException("it is not a file : " + fileTransferItem.getFilePath());
            }
            if (file.length() == 0) {
                throw new IllegalArgumentException("file length is 0: " + fileTransferItem.getFilePath());
            }
            fileTransferItem.setFileSize(file.length());
        }
        // The client is bound to the URL fixed above, so every block of this task goes to the same
        // endpoint.
        this.mHttpClient = new HttpClient(fileTransferItem.getUrl());
        this.mObjectMapper = JsonUtil.getJsonObjectMapper();
        this.mFileTransferDbHelper = new FileTransferDbHelper(context);
    }

    @Override
    protected Integer doInBackground(String... strings) {
        final FileTransferItem fileTransferItem = getFileTransferItem();
        final String fileGuid = fileTransferItem.getGuid();
        int blockCurrentSize = fileTransferItem.getBlockCurrentSize();
        // 设置开始上传时间
        if (fileTransferItem.getStartTime() == null) {
            fileTransferItem.setStartTime(ServerTimeUtil.getServerTime());
            // A null start time marks a first run, so the row is inserted rather than updated; the
            // total rounds up, so a file 2.5 blocks long gives 3 blocks, the last one partial.
            fileTransferItem.setBlockTotalSize((int) Math.ceil(1.0 * fileTransferItem.getFileSize() / FileManager.BLOCK_SIZE));
            this.mFileTransferDbHelper.insert(fileTransferItem);
        } else if (fileTransferItem.getBlockTotalSize() == 0) {
            fileTransferItem.setBlockTotalSize((int) Math.ceil(1.0 * fileTransferItem.getFileSize() / FileManager.BLOCK_SIZE));
            this.mFileTransferDbHelper.update(fileGuid,
                    false, fileTransferItem.getFileSize(),
                    fileTransferItem.getBlockTotalSize());
        }

        if (fileTransferItem.getTaskStatus() != FileTaskStatus.Running) {
            fileTransferItem.setTaskStatus(FileTaskStatus.Running);
            this.mFileTransferDbHelper.update(fileGuid, false, fileTransferItem.getTaskStatus());
        }
        Handler handler = getHandler();
        if (handler != null && isRunning()) {
            handler.obtainMessage(10100017, fileTransferItem).sendToTarget();
        }
        final int blockTotalSize = fileTransferItem.getBlockTotalSize();
        Action action = new Action();
        // The count is reread from the item on every pass because the progress callback is what
        // advances it.
        while (isRunning() && getFileTransferItem().getBlockCurrentSize() < blockTotalSize) {
            String result = uploadFile(getContext(), getFileTransferItem(), mHttpClient, action.new One<Integer>() {
                @Override
                public void invoke(Integer blockCurrentSize) {
                    FileTransferItem fileTransferItem = getFileTransferItem();
                    fileTransferItem.setBlockCurrentSize(blockCurrentSize);
                    mFileTransferDbHelper.update(fileGuid, false, blockCurrentSize);
                    Logger.d(TAG, "Upload Progress: " + blockCurrentSize + "/" + blockTotalSize);
                    Handler handler = getHandler();
                    if (handler != null && isRunning()) {
                        handler.obtainMessage(10100019, fileTransferItem).sendToTarget();
                    }
                }
            });
            // A failed block leaves the count unchanged, so the next pass retries the same block
            // after a three-second pause, until it succeeds or the task stops running.
            if (!Util.isNullOrEmpty(result) && isRunning()) {
                handler = getHandler();
                if (handler != null && isRunning()) {
                    handler.obtainMessage(10100021, new FileTransferError(fileGuid, result)).sendToTarget();
                }

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                }
            }
        }

        // Equality means the loop ended by finishing rather than by a stop, so only then are
        // status and end time written.
        blockCurrentSize = getFileTransferItem().getBlockCurrentSize();
        if (blockCurrentSize == blockTotalSize) {
            fileTransferItem.setTaskStatus(FileTaskStatus.Completed);
            fileTransferItem.setEndTime(ServerTimeUtil.getServerTime());
            this.mFileTransferDbHelper.update(fileTransferItem.getGuid(), false, fileTransferItem.getTaskStatus());
            this.mFileTransferDbHelper.update(fileGuid, false, fileTransferItem.getEndTime(), false);

            handler = getHandler();
            if (handler != null && isRunning()) {
                handler.obtainMessage(10100020, fileTransferItem).sendToTarget();
            }
        }

        return blockCurrentSize;
    }

    @Override
    protected void onPostExecute(Integer blockCurrentSize) {
        super.onPostExecute(blockCurrentSize);

        // finishTask is reached only for a full upload; either way the running flag is cleared
        // afterwards.
        if (blockCurrentSize == getFileTransferItem().getBlockTotalSize()) {
            this.mFileManager.finishTask(getFileGuid());
        }
        setRunning(false);
    }

    @Override
    public void stop() {
        // Only a running task becomes Paused, so stopping a completed or already paused task
        // changes no status and posts nothing.
        super.stop();
        FileTransferItem fileTransferItem = getFileTransferItem();
        if (fileTransferItem.getTaskStatus() == FileTaskStatus.Running) {
            fileTransferItem.setTaskStatus(FileTaskStatus.Paused);
            this.mFileTransferDbHelper.update(getFileGuid(), false, fileTransferItem.getTaskStatus());
            Handler handler = getHandler();
            if (handler != null) {
                handler.obtainMessage(10100018, fileTransferItem).sendToTarget();
            }
        }
    }

    /**
     * Sends the block at the item's current count and returns null on success or an error text on
     * any failure; the count itself is advanced only through onProgressListener.
     */
    private String uploadFile(Context context, FileTransferItem fileTransferItem, HttpClient httpClient,
                              final Action.One<Integer> onProgressListener) {
        String filePath = fileTransferItem.getFilePath();
        File file = new File(filePath);
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                int currentBlockIndex = fileTransferItem.getBlockCurrentSize();

                FileDataParam fileDataParam = new FileDataParam();
                fileDataParam.setGuid(fileTransferItem.getGuid());
                fileDataParam.setCompressType(String.valueOf(FileManager.COMPRESS_TYPE.value()));
                fileDataParam.setModuleCode(fileTransferItem.getModuleCode());
                fileDataParam.setFileType(fileTransferItem.getFileExtension());
                fileDataParam.setFileSize(String.valueOf(fileTransferItem.getFileSize()));
                fileDataParam.setFileSecurityLevel(String.valueOf(fileTransferItem.getSecurityLevel().value()));
                fileDataParam.setDataPacketCount(String.valueOf(fileTransferItem.getBlockTotalSize()));
                // The server numbers packets from 1 while the stored count starts at 0, so count 0
                // sends packet 1.
                fileDataParam.setDataPacketCurrent(String.valueOf(currentBlockIndex + 1));
                // Normal security sets the default flag; Lowest disables the cipher, and every
                // other level uses DataManager.CIPHER_TYPE.
                fileDataParam.setDefault(fileTransferItem.getSecurityLevel() == FileSecurityLevel.Normal);
                fileDataParam.setCipherType(fileTransferItem.getSecurityLevel() == FileSecurityLevel.Lowest ? CipherType.None
                        : DataManager.CIPHER_TYPE);

                byte[] buffer = new byte[FileManager.BLOCK_SIZE];
                fis = new FileInputStream(file);
                // The offset is computed in long so large files cannot overflow int; with count 2
                // the stream skips 2 × BLOCK_SIZE bytes and reads the third block.
                fis.skip(1L * currentBlockIndex * buffer.length);
                int size = fis.read(buffer, 0, buffer.length);
                // Only the bytes actually read are encoded, so the last, shorter block is not
                // padded with buffer leftovers.
                fileDataParam.setContent(Base64.encodeToString(buffer, 0, size, Base64.DEFAULT));

                DataResult dataResult = httpClient.send(fileDataParam);

                // Only error code "0000" counts as accepted; the iscomplete field is parsed and
                // logged but does not decide success.
                if ("0000".equalsIgnoreCase(dataResult.getErrorCode())) {
                    Map map = mObjectMapper.readValue(dataResult.getResult(), Map.class);
                    boolean isComplete = "1".equals(map.get("iscomplete"));
                    Logger.d(TAG, "Server is complete: " + isComplete);

                    if (onProgressListener != null) {
                        onProgressListener.invoke(currentBlockIndex + 1);
                    }
                    return null;
                } else {
                    String error = "Failed to upload file: " + filePath + ", DataResult: " + dataResult;
                    Logger.w(TAG, error);
                    return error;
                }

            } catch (Exception ex) {
                // Any exception, including JSON parsing of the reply, becomes an error string so
                // the caller's retry loop handles it.
                String error = "Failed to upload file: " + filePath;
                Logger.e(TAG, error, ex);
                return error;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            String error = "File not found: " + filePath;
            Logger.e(TAG, error);
            return error;
        }
    }

}

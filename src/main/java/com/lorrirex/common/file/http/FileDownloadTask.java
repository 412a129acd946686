/*
 * Downloads a file from a server one numbered packet at a time on a background thread, resuming
 * from the packet count stored in the transfer record. doInBackground first checks that count
 * against the files on disk and, when the size is still unknown, asks the server for the file size
 * and packet count. It then calls downloadFile repeatedly; each packet is appended to the target
 * path plus ".tmp", and a progress callback saves the new count, sends the end packet through
 * finishDownload on the last packet, and notifies the handler. Once every packet is in, the temp
 * file replaces the target file and the record is marked Completed, after which onPostExecute
 * hands the task to the file manager. stop marks a running task Paused in the database.
 */
package com.lorrirex.common.file.http;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrirex.common.compressor.ZipUtil;
import com.lorrirex.common.core.Action;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.data.DataResult;
import com.lorrirex.common.data.FileDataParam;
import com.lorrirex.common.data.JsonUtil;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.enums.CompressType;
import com.lorrirex.common.enums.FileSecurityLevel;
import com.lorrirex.common.file.AbsFileAsyncTask;
import com.lorrirex.common.file.FileDownloadResult;
import com.lorrirex.common.file.FileManager;
import com.lorrirex.common.file.FileTaskStatus;
import com.lorrirex.common.file.FileTransferDbHelper;
import com.lorrirex.common.file.FileTransferError;
import com.lorrirex.common.file.FileTransferItem;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.net.http.HttpClient;
import com.lorrirex.common.util.ServerTimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * 下载文件任务
 * 逻辑描述：
 * 1、固定使用 FileDataParam 作为提交对象
 * 2、第一次请求时获取文件总大小
 * 3、根据上次的进度继续下载
 * 4、下载完成发送EndPacket
 */
public class FileDownloadTask extends AbsFileAsyncTask<Integer, Integer> {
    private final static String TAG = "FileDownloadTask";
    /**
     * Parses the JSON reply of each packet request into a string map.
     */
    private ObjectMapper mObjectMapper;
    /**
     * Bound to the task URL and shared by the size request, every packet request and the end
     * packet.
     */
    private HttpClient mHttpClient;
    private FileManager mFileManager;
    /**
     * Persists status, progress, size and times of the transfer record, keyed by the file GUID.
     */
    private FileTransferDbHelper mFileTransferDbHelper;

    /**
     * Falls back to the file manager's download service URL when the item has none, and writes it
     * back into the item before the HTTP client is built from it.
     */
    public FileDownloadTask(Context context, FileTransferItem task) {
        super(context, task);
        mFileManager = FileManager.getInstance(context);
        if (task.getUrl() == null) {
            task.setUrl(mFileManager.getDownloadServiceUrl());
        }
        mHttpClient = new HttpClient(task.getUrl());
        mObjectMapper = JsonUtil.getJsonObjectMapper();
        mFileTransferDbHelper = new FileTransferDbHelper(context);
    }

    /**
     * Returns the packet count reached; onPostExecute compares it with the total to decide whether
     * the task finished.
     */
    @Override
    protected Integer doInBackground(String... params) {
        FileTransferItem fileTransferItem = getFileTransferItem();
        String fileGuid = fileTransferItem.getGuid();
        String filePath = fileTransferItem.getFilePath();
        int blockCurrentSize = fileTransferItem.getBlockCurrentSize();
        // A negative stored count is clamped to 0, so the record takes the fresh-download branch
        // below.
        if (blockCurrentSize < 0) {
            blockCurrentSize = 0;
            fileTransferItem.setBlockCurrentSize(blockCurrentSize);
        }
        FileDownloadResult downloadResult = null;
        File file = new File(filePath);
        File tempFile = new File(getTempFilePath(filePath));
        if (blockCurrentSize > 0) {
            // If either file still exists at full count, the packet loop is skipped and the rename
            // and completion step runs directly.
            if (blockCurrentSize == fileTransferItem.getBlockTotalSize()) {
                // 文件下载到最后阶段时可能出现任务中断而正式文件被删除并重新命名
                if (!file.exists() && !tempFile.exists()) {
                    blockCurrentSize = 0;
                    fileTransferItem.setBlockCurrentSize(blockCurrentSize);
                }
            } else if (!tempFile.exists()) {
                // 文件接收进度已经大于0但是没有临时文件
                file.delete();
                blockCurrentSize = 0;
                fileTransferItem.setBlockCurrentSize(blockCurrentSize);
            }
        } else {
            // 重新下载，删除文件(文件可能已经完成或临时文件)
            file.delete();
            // downloadFile opens the temp file in append mode, so leftover bytes from an earlier
            // attempt would end up ahead of the new data.
            tempFile.delete();
            // The record is inserted only on its first start; a restart of a record that already
            // has a start time reuses the existing row.
            if (fileTransferItem.getStartTime() == null) {
                fileTransferItem.setStartTime(ServerTimeUtil.getServerTime());
                // 初始化为零的进度，更新数据库
                mFileTransferDbHelper.insert(fileTransferItem);
            }
            // The size is needed because the packet loop is bounded by the total; a total of 0
            // would end the task without any request.
            if (fileTransferItem.getFileSize() == 0 || fileTransferItem.getBlockTotalSize() == 0) {
                if (isRunning() && fileTransferItem.getTaskStatus() != FileTaskStatus.Running) {
                    fileTransferItem.setTaskStatus(FileTaskStatus.Running);
                    mFileTransferDbHelper.update(fileGuid, true, fileTransferItem.getTaskStatus());
                }
                Handler mainHandler = getHandler();
                if (mainHandler != null && isRunning()) {
                    mainHandler.obtainMessage(10100009).sendToTarget();
                }
                downloadResult = new FileDownloadResult();
                // Retries every 3 seconds until the server returns a positive size and count or
                // the task stops, reporting each failure to the handler with its error code.
                while (isRunning()) {
                    // 第一次需要从服务器获取文件大小和总共下载次数
                    long[] fileSizeAndBlockTotalSize = getFileSizeFromServer(fileGuid, mHttpClient, downloadResult);
                    if (fileSizeAndBlockTotalSize != null) {
                        fileTransferItem.setFileSize(fileSizeAndBlockTotalSize[0]);
                        // The count came from Integer.parseInt, so narrowing it back to int loses
                        // nothing.
                        fileTransferItem.setBlockTotalSize((int) fileSizeAndBlockTotalSize[1]);
                        mFileTransferDbHelper.update(fileGuid, true, fileTransferItem.getFileSize(), fileTransferItem.getBlockTotalSize());
                        break;
                    }
                    if (isRunning()) {
                        mainHandler = getHandler();
                        if (mainHandler != null && isRunning()) {
                            mainHandler.obtainMessage(downloadResult.getErrorCode(), new FileTransferError(fileGuid, downloadResult.getErrorMsg())).sendToTarget();
                        }
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            }
            // Reached when the task stopped before the size was known. A stop also cancels the
            // task, so onPostExecute does not run and the value returned is not used.
            if (fileTransferItem.getFileSize() == 0 || fileTransferItem.getBlockTotalSize() == 0) {
                // 第一次下载文件却没有成功获取文件大小，直接结束任务
                Logger.w(TAG, "Task is stopped, and file size has not been obtained from server.");
                return blockCurrentSize;
            }
        }
        if (isRunning() && fileTransferItem.getTaskStatus() != FileTaskStatus.Running) {
            fileTransferItem.setTaskStatus(FileTaskStatus.Running);
            mFileTransferDbHelper.update(fileGuid, true, fileTransferItem.getTaskStatus());
        }
        Handler mainHandler = getHandler();
        if (mainHandler != null && isRunning()) {
            mainHandler.obtainMessage(10100010, fileTransferItem).sendToTarget();
        }
        // Declared final so that the anonymous progress callback can capture it.
        final int blockTotalSize = fileTransferItem.getBlockTotalSize();
        // Reads the item again on each pass because the callback advances its count. With a total
        // of 5 and a count of 3, packets 4 and 5 are requested and the loop exits at 5.
        while (isRunning() && getFileTransferItem().getBlockCurrentSize() < blockTotalSize) {
            downloadResult = downloadFile(getContext(), getFileTransferItem(), mHttpClient, new Action().new One<Integer>() {
                // Runs after each packet is written, and before downloadFile closes its stream. It
                // saves the count, sends the end packet when the count reaches the total, and then
                // posts the progress message.
                @Override
                public void invoke(Integer blockCurrentSize) {
                    FileTransferItem item = getFileTransferItem();
                    item.setBlockCurrentSize(blockCurrentSize);
                    mFileTransferDbHelper.update(fileGuid, true, blockCurrentSize);
                    Logger.d(TAG, "Download Progress: " + blockCurrentSize + "/" + blockTotalSize);
                    if (blockCurrentSize == blockTotalSize) {
                        finishDownload(getContext(), item, mHttpClient);
                    }
                    Handler mainHandler = getHandler();
                    if (mainHandler != null && isRunning()) {
                        mainHandler.obtainMessage(10100012, item).sendToTarget();
                    }
                }
            });
            // The count is unchanged after a failure, so the same packet is requested again after
            // the 3-second pause.
            if (downloadResult.getErrorCode() != 0 && isRunning()) {
                mainHandler = getHandler();
                if (mainHandler != null && isRunning()) {
                    mainHandler.obtainMessage(downloadResult.getErrorCode(), new FileTransferError(fileGuid, downloadResult.getErrorMsg())).sendToTarget();
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                }
            }
        }
        // When a stop ends the loop early, the count is below the total, and the partial count is
        // returned without renaming the file.
        blockCurrentSize = getFileTransferItem().getBlockCurrentSize();
        if (blockCurrentSize == blockTotalSize) {
            // The rename happens only if a temp file exists; when a resumed record is already at
            // full count and only the target file remains, that file is kept as it is.
            if (tempFile.exists()) {
                if (file.exists()) {
                    file.delete();
                }
                tempFile.renameTo(file);
            }
            fileTransferItem.setTaskStatus(FileTaskStatus.Completed);
            fileTransferItem.setEndTime(ServerTimeUtil.getServerTime());
            mFileTransferDbHelper.update(fileGuid, true, fileTransferItem.getTaskStatus());
            // This overload stores the end time, separately from the status update above.
            mFileTransferDbHelper.update(fileGuid, true, fileTransferItem.getEndTime(), false);
            mainHandler = getHandler();
            if (mainHandler != null && isRunning()) {
                mainHandler.obtainMessage(10100013, fileTransferItem).sendToTarget();
            }
        }
        return blockCurrentSize;
    }

    /**
     * finishTask runs only when the returned count equals the total, while the running flag is
     * cleared in every case.
     */
    @Override
    protected void onPostExecute(Integer blockCurrentSize) {
        super.onPostExecute(blockCurrentSize);
        if (blockCurrentSize == getFileTransferItem().getBlockTotalSize()) {
            mFileManager.finishTask(getFileGuid());
        }
        setRunning(false);
    }

    @Override
    public void stop() {
        // Only a Running item turns Paused and is reported to the handler; any other status is
        // left unchanged.
        super.stop();
        FileTransferItem item = getFileTransferItem();
        if (item.getTaskStatus() == FileTaskStatus.Running) {
            // 直接修改任务状态为暂停
            item.setTaskStatus(FileTaskStatus.Paused);
            mFileTransferDbHelper.update(getFileGuid(), true, item.getTaskStatus());
            Handler mainHandler = getHandler();
            if (mainHandler != null) {
                mainHandler.obtainMessage(10100011, item).sendToTarget();
            }
        }
    }

    /**
     * Requests packet currentSize + 1 (a stored count of 0 asks for packet "1"), decodes it from
     * Base64, unzips it if the reply says Zip, appends it to the temp file and reports the new
     * count through action.
     */
    private FileDownloadResult downloadFile(Context context, FileTransferItem task, HttpClient httpClient, Action.One<Integer> action) {
        FileDownloadResult result = new FileDownloadResult();

        File tmpFile = new File(getTempFilePath(task.getFilePath()));
        File parentFile = tmpFile.getParentFile();
        if (!parentFile.exists()) {
            // Creates missing parent directories, so the temp file can be created inside them.
            parentFile.mkdirs();
        }
        // A missing temp file is only created here, and no packet is requested; the next loop pass
        // finds the file and downloads. A creation failure is reported as 10100014.
        if (!tmpFile.exists()) {
            try {
                tmpFile.createNewFile();
            } catch (IOException e) {
                result.setErrorCode(10100014);
                result.setErrorMsg("Failed to create file: " + tmpFile.getAbsolutePath());
                Logger.e(TAG, result.getErrorMsg(), e);
            }
        } else {
            FileOutputStream os = null;
            try {
                int currentSize = task.getBlockCurrentSize();
                FileDataParam fileDataParam = new FileDataParam();
                fileDataParam.setGuid(task.getGuid());
                // The requested compression comes from the FileManager constant, but decompression
                // below follows the compresstype field of the reply.
                fileDataParam.setCompressType(String.valueOf(FileManager.COMPRESS_TYPE.value()));
                fileDataParam.setFileType(task.getFileExtension());
                fileDataParam.setDataPacketCount(String.valueOf(task.getBlockTotalSize()));
                fileDataParam.setDataPacketCurrent(String.valueOf(currentSize + 1));
                // The default flag is set only for Normal security, and Lowest requests no cipher.
                fileDataParam.setDefault(task.getSecurityLevel() == FileSecurityLevel.Normal);
                fileDataParam.setCipherType(task.getSecurityLevel() == FileSecurityLevel.Lowest ? CipherType.None : DataManager.CIPHER_TYPE);
                DataResult dataResult = httpClient.send(fileDataParam);
                // "0000" is the only reply code treated as success, compared without case.
                if ("0000".equalsIgnoreCase(dataResult.getErrorCode())) {
                    Map<String, String> appendResultMap = mObjectMapper.readValue(dataResult.getResult(), Map.class);
                    byte[] buffer = Base64.decode(appendResultMap.get("content"), 0);
                    // 数据解压
                    CompressType compressType = CompressType.valueOf(Byte.parseByte(appendResultMap.get("compresstype")));
                    if (compressType == CompressType.Zip) {
                        buffer = ZipUtil.unZipBuffer(buffer);
                    }
                    // Append mode makes the stored count match the number of packets already in
                    // the temp file, which is why restarts delete that file.
                    os = new FileOutputStream(tmpFile, true);
                    os.write(buffer);
                    if (action != null) {
                        // 保存已下载的数据包数量
                        action.invoke(currentSize + 1);
                    }
                    result.setErrorCode(0);
                } else {
                    // The server code 10040010 is mapped to 10100015, and every other failure code
                    // is mapped to 10100014.
                    if ("10040010".equals(dataResult.getErrorCode())) {
                        result.setErrorCode(10100015);
                    } else {
                        result.setErrorCode(10100014);
                    }
                    result.setErrorMsg("Failed to download: " + dataResult);
                    Logger.w(TAG, result.getErrorMsg());
                }
            } catch (Exception e) {
                // Any exception in the request, parsing, decoding, unzipping or write ends up
                // here, and the count does not advance.
                result.setErrorCode(10100014);
                result.setErrorMsg("Failed to append file: " + tmpFile.getAbsolutePath());
                Logger.e(TAG, result.getErrorMsg(), e);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends packet number "-2" as the end packet, with up to 3 attempts 2 seconds apart, and stops
     * at the first "0000" reply. A failure is only logged, because nothing is returned to the
     * caller.
     */
    private void finishDownload(Context context, FileTransferItem task, HttpClient httpClient) {
        FileDataParam finishedDataParam = new FileDataParam();
        finishedDataParam.setGuid(task.getGuid());
        finishedDataParam.setCompressType(String.valueOf(FileManager.COMPRESS_TYPE.value()));
        finishedDataParam.setFileType(task.getFileExtension());
        finishedDataParam.setDataPacketCurrent("-2");
        finishedDataParam.setDefault(task.getSecurityLevel() == FileSecurityLevel.Normal);
        finishedDataParam.setCipherType(task.getSecurityLevel() == FileSecurityLevel.Lowest ? CipherType.None : DataManager.CIPHER_TYPE);
        int tryTimes = 0;
        while (tryTimes++ < 3) {
            try {
                DataResult dataResult = httpClient.send(finishedDataParam);
                if ("0000".equalsIgnoreCase(dataResult.getErrorCode())) {
                    break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Failed to send end packet.", e);
            }
            // This skips the pause after the third failed attempt: attempts 1 and 2 each sleep
            // once, and attempt 3 exits at once.
            if (tryTimes >= 3) {
                break;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
        }
    }

    private String getTempFilePath(String filePath) {
        // String.valueOf turns a null path into the text "null", so the result is never null.
        return new StringBuilder(String.valueOf(filePath)).append(".tmp").toString();
    }

    /**
     * 从服务器获取文件大小
     *
     * @param guid           文件GUID
     * @param httpClient     http客户端
     * @param downloadResult 下载文件结果
     * @return 第一个元素为文件大小，第二个元素为下载总次数
     */
    public static long[] getFileSizeFromServer(String guid, HttpClient httpClient, FileDownloadResult downloadResult) {
        // Sends packet number "-1" as the size request, using the default flag and the shared
        // cipher type whatever the item's security level. It returns null on any failure and
        // leaves the code and message in downloadResult for the retry loop.
        long[] result = null;
        FileDataParam fileDataParam = new FileDataParam();
        fileDataParam.setGuid(guid);
        fileDataParam.setCompressType(String.valueOf(FileManager.COMPRESS_TYPE.value()));
        fileDataParam.setDataPacketCurrent("-1");
        fileDataParam.setDefault(true);
        fileDataParam.setCipherType(DataManager.CIPHER_TYPE);
        try {
            DataResult dataResult = httpClient.send(fileDataParam);
            if ("0000".equalsIgnoreCase(dataResult.getErrorCode())) {
                Map<String, String> dataMap = JsonUtil.getJsonObjectMapper().readValue(dataResult.getResult(), Map.class);
                long fileSize = Long.parseLong(dataMap.get("filesize"));
                int fileBlockCount = Integer.parseInt(dataMap.get("datapacketcount"));
                // Both values must be positive; a reply with a file size of 0 is turned into error
                // 10100014, and the caller retries.
                if (fileSize > 0 && fileBlockCount > 0) {
                    result = new long[]{fileSize, fileBlockCount};
                    downloadResult.setErrorCode(0);
                } else {
                    downloadResult.setErrorCode(10100014);
                    downloadResult.setErrorMsg("File size from server is invalid, fileSize: " + fileSize + ", blockTotalSize: " + fileBlockCount);
                    Logger.e(TAG, downloadResult.getErrorMsg());
                }
            } else {
                if ("10040010".equals(dataResult.getErrorCode())) {
                    downloadResult.setErrorCode(10100015);
                } else {
                    downloadResult.setErrorCode(10100014);
                }
                downloadResult.setErrorMsg("Failed to get file size: " + dataResult.toString());
                Logger.w(TAG, downloadResult.getErrorMsg());
            }
        } catch (Exception e) {
            Logger.e(TAG, "", e);
            // Parse errors, a missing field and failed requests all become 10100014, with the
            // exception text as the message.
            downloadResult.setErrorCode(10100014);
            downloadResult.setErrorMsg(e.toString());
        }
        return result;
    }
}

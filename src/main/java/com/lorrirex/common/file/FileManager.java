/*
 * Coordinates file upload and download transfers through one process-wide instance that keeps the
 * currently executing tasks keyed by file guid, a Handler registered per guid, and a database
 * helper that persists each transfer's status. startTask checks the file and then either runs a
 * FileDownloadTask or FileUploadTask on the AsyncTask thread pool or, once the executing count
 * reaches the limit, stores the item as Waiting in the database. When finishTask, stopTask or
 * deleteTask frees an entry, startWaitingTask reads one Waiting record from the database and
 * launches it with the handler saved for its guid. A fair read/write lock guards both maps, the
 * limit and the two service URLs. The URLs are also stored in SharedPreferences and reloaded by
 * the constructor.
 */
package com.lorrirex.common.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.lorrirex.common.app.BaseApplication;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.data.DataResult;
import com.lorrirex.common.data.FileDataParam;
import com.lorrirex.common.data.JsonUtil;
import com.lorrirex.common.enums.CompressType;
import com.lorrirex.common.file.http.FileDownloadTask;
import com.lorrirex.common.file.http.FileUploadTask;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.net.http.HttpClient;
import com.lorrirex.common.util.FileUtil;
import com.lorrirex.common.util.ServerTimeUtil;
import com.lorrirex.common.util.Util;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileManager {

    private static final String TAG = "FileManager";
    /**
     * 分包大小(<b>64k</b>)
     */
    public static final int BLOCK_SIZE = 1024 * 64;
    /**
     * 压缩类型(默认: {@link CompressType#None})
     */
    public static CompressType COMPRESS_TYPE = CompressType.None;
    /**
     * SharedPreferences file holding only the two service URLs, under the two keys below.
     */
    private static final String SP_NAME = "FileConfig";
    private static final String KEY_CONFIG_DOWNLOAD_URL = "DOWNLOAD_URL";
    private static final String KEY_CONFIG_UPLOAD_URL = "UPLOAD_URL";

    /**
     * volatile is what lets the unlocked first check in getInstance see a fully constructed
     * instance.
     */
    private static volatile FileManager mInstance = null;
    /**
     * The cast throws ClassCastException when the application object is not a BaseApplication.
     */
    private BaseApplication mApp;
    private FileTransferDbHelper mFileTransferDbHelper;
    /**
     * Holds only tasks that were launched and not yet finished, stopped or deleted; its size is
     * what gets compared with mMaxFileTaskSize. Waiting items have no entry here and exist only as
     * database records.
     */
    private HashMap<String, AbsFileAsyncTask<?, ?>> mFileTasks;
    /**
     * Also holds handlers for Waiting items, so startWaitingTask can attach the handler that was
     * registered when the item was queued.
     */
    private HashMap<String, Handler> mFileHandler;
    /**
     * Checked only when a task is started; lowering it does not stop tasks already executing.
     */
    private int mMaxFileTaskSize = 5;
    private String mDownloadServiceUrl;
    private String mUploadServiceUrl;
    /**
     * Both come from one fair ReentrantReadWriteLock, so a writer excludes every reader and
     * getters wait while a setter commits to disk.
     */
    private Lock mRLock, mWLock;

    private FileManager(Context context) {
        mApp = (BaseApplication) context.getApplicationContext();
        mFileTasks = new HashMap<String, AbsFileAsyncTask<?, ?>>();
        mFileHandler = new HashMap<String, Handler>();
        ReadWriteLock lock = new ReentrantReadWriteLock(true);
        mRLock = lock.readLock();
        mWLock = lock.writeLock();
        mFileTransferDbHelper = new FileTransferDbHelper(context);
        // 将所有正在运行的任务，更改状态为暂停。
        List<FileTransferItem> list = mFileTransferDbHelper.getFileTransferItemList(
                new FileTaskStatus[] { FileTaskStatus.Running, FileTaskStatus.Waiting }, null, -1L,
                -1);
        // Waiting records are reset along with Running ones because mFileTasks starts empty. After
        // construction, the database therefore holds neither status until startTask or
        // startAllTask queues items again.
        for (FileTransferItem fileTransferItem : list) {
            mFileTransferDbHelper.update(fileTransferItem.getGuid(), fileTransferItem.isDownload(),
                    FileTaskStatus.Paused);
        }
        // A field stays null when its key is absent, so the getters return null until a URL has
        // been set at least once.
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (sp.contains(KEY_CONFIG_DOWNLOAD_URL)) {
            mDownloadServiceUrl = sp.getString(KEY_CONFIG_DOWNLOAD_URL, null);
        }
        if (sp.contains(KEY_CONFIG_UPLOAD_URL)) {
            mUploadServiceUrl = sp.getString(KEY_CONFIG_UPLOAD_URL, null);
        }
    }

    /**
     * 获取单例的实例对象。
     * 
     * @param context 上下文{@code Context}
     * @return 返回该类的实例{@code FileManager}
     */
    public static FileManager getInstance(Context context) {
        // Double-checked locking: only the first call builds the instance, and it keeps just the
        // application context. Contexts passed in later calls are ignored.
        if (mInstance == null) {
            synchronized (FileManager.class) {
                if (mInstance == null) {
                    mInstance = new FileManager(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * 获取最大任务数量。</BR> <font color='#FF0000'> <b>注：</b>{@code FileManager}中最大任务数量的默认值为{@code
     * 5}。其中不包含等待任务。</font>
     * 
     * @return 返回最大任务数量
     */
    public int getMaxFileTaskSize() {
        mRLock.lock();
        try {
            return mMaxFileTaskSize;
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * 设置最大任务数量。</BR> <font color='#FF0000'> <b>注：</b>{@code FileManager}中最大任务数量的默认值为{@code
     * 5}。其中不包含等待任务。</font>
     * 
     * @param maxFileTaskSize 最大任务数量，必须大于{@code 0}。
     * @throws IllegalArgumentException 如果{@code maxFileTaskSize}小于等于{@code 0}，
     *             将会抛出{@code IllegalArgumentException}
     */
    public void setMaxFileTaskSize(int maxFileTaskSize) {
        mWLock.lock();
        try {
            // The check runs inside the try, so the write lock is still released when the
            // exception is thrown.
            if (maxFileTaskSize <= 0)
                throw new IllegalArgumentException("maxFileTaskSize <= 0");
            this.mMaxFileTaskSize = maxFileTaskSize;
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 获取文件下载接口的URL地址
     * 
     * @return 返回文件下载接口的URL地址
     */
    public String getDownloadServiceUrl() {
        mRLock.lock();
        try {
            return mDownloadServiceUrl;
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * 设置文件下载接口的URL地址
     * 
     * @param downloadServiceUrl 文件下载接口的URL地址
     */
    public void setDownloadServiceUrl(String downloadServiceUrl) {
        mWLock.lock();
        try {
            this.mDownloadServiceUrl = downloadServiceUrl;
            // commit() writes synchronously while the write lock is held. Putting null removes the
            // key, so the next construction leaves the field null.
            SharedPreferences sp = mApp.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_CONFIG_DOWNLOAD_URL, downloadServiceUrl);
            editor.commit();
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 获取文件上传接口的URL地址
     * 
     * @return 返回文件上传接口的URL地址
     */
    public String getUploadServiceUrl() {
        mRLock.lock();
        try {
            return mUploadServiceUrl;
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * 设置文件上传接口的URL地址。
     * 
     * @param uploadServiceUrl 文件上传接口的URL地址
     */
    public void setUploadServiceUrl(String uploadServiceUrl) {
        mWLock.lock();
        try {
            this.mUploadServiceUrl = uploadServiceUrl;
            SharedPreferences sp = mApp.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_CONFIG_UPLOAD_URL, mUploadServiceUrl);
            editor.commit();
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 设置文件任务的处理接口。</BR>
     * <font color='#FF0000'>注：如果{@code fileGuid}为{@code null}或者为空，将不会有任何响应。
     * 如果该任务正在运行，处理接口会同时设置到该任务上。</font>
     * 
     * @param fileGuid 文件唯一标识
     * @param handler 需要设置的处理接口
     */
    public void setHandler(String fileGuid, Handler handler) {
        // A null or empty guid returns before locking, so the handler is neither stored nor
        // applied.
        if (Util.isNullOrEmpty(fileGuid))
            return;
        mWLock.lock();
        try {
            mFileHandler.put(fileGuid, handler);
            // A Waiting item has no task yet; for it, the stored handler is attached later by
            // startWaitingTask.
            AbsFileAsyncTask<?, ?> asyncTask = mFileTasks.get(fileGuid);
            if (asyncTask != null) {
                asyncTask.setHandler(handler);
            }
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 移除文件任务的处理接口
     * 
     * @param fileGuid 文件唯一标识
     */
    public void removeHandler(String fileGuid) {
        if (Util.isNullOrEmpty(fileGuid))
            return;
        mWLock.lock();
        try {
            mFileHandler.remove(fileGuid);
            AbsFileAsyncTask<?, ?> asyncTask = mFileTasks.get(fileGuid);
            if (asyncTask != null) {
                // The executing task keeps running with a null handler.
                asyncTask.setHandler(null);
            }
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 判断{@code fileGuid}文件任务是否存在于正在运行的任务列表中
     * 
     * @param fileGuid 文件唯一标识
     * @return {@code true}: 存在,{@code false}: 不存在
     */
    public boolean containsTask(String fileGuid) {
        mRLock.lock();
        try {
            // Only executing tasks count, so a guid that is queued as Waiting gives false.
            return mFileTasks.containsKey(fileGuid);
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * 获取{@code fileGuid}文件任务的异步线程{@link FileUploadTask}或{@link FileDownloadTask}
     * 
     * @param fileGuid 文件唯一标识
     * @return 返回指定的异步线程任务，没有则返回{@code null}
     */
    public AbsFileAsyncTask<?, ?> getTask(String fileGuid) {
        mRLock.lock();
        try {
            return mFileTasks.get(fileGuid);
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * <p/>
     * 开始文件上传任务或文件下载任务。
     * <font color='#FF0000'> <b>注：</b>默认最多允许5个任务同时执行，其中不包括等待任务。</font>
     * 
     * @param fileTransferItem 上传或下载的文件信息
     * @param handler 对任务状态需要处理的接口
     * @return <p/>
     *         <table style='margin-left:20px'> <tr><td width='60'>{@code
     *         0}</td><td>成功开启任务</td></tr> <tr><td width='60'>{@code
     *         10100016}</td><td>不存在外部存储设备(下载)</td></tr> <tr><td width='60'>{@code
     *         10100022}</td><td>文件或者目录不存在(上传)</td></tr> <tr><td width='60'>{@code
     *         10100023}</td><td>不是有效文件(上传)</td></tr> <tr><td width='60'>{@code
     *         10100024}</td><td>上传文件长度为0个字节</td></tr> <tr><td width='60'>{@code
     *         10100007}</td><td>文件任务已存在(上传或下载)</td></tr> <tr><td width='60'>{@code
     *         10100008}</td><td>文件任务时的等待中(上传或下载)</td></tr> <tr><td width='60'>{@code
     *         10100006}</td><td>任务数量已达上限，任务已加入等待(上传或下载)</td></tr> </table>
     */
    public int startTask(FileTransferItem fileTransferItem, Handler handler) {
        // Throws before any validation when called off the main thread.
        if (!Util.isUiThread())
            throw new IllegalThreadStateException("Only run on the main thread.");
        boolean isTaskToDownload = fileTransferItem.isDownload();
        String filePath = fileTransferItem.getFilePath();
        if (isTaskToDownload) {
            // 外部存储不存在而且不是存储在自己的包下
            if (!FileUtil.checkSDCard()
                    && !filePath.toLowerCase().startsWith(mApp.getApplicationInfo().dataDir.toLowerCase())) {
                Logger.w(TAG, "external storage not found: " + filePath);
                return 10100016;
            }
        } else {
            // Upload checks run in order: the file exists, is a regular file, and is non-empty. A
            // directory therefore yields 10100023 and an empty file yields 10100024.
            File file = new File(filePath);
            if (!file.exists()) {
                Logger.w(TAG, "file not found: " + filePath);
                return 10100022;
            }
            if (!file.isFile()) {
                Logger.w(TAG, "it is not a file : " + filePath);
                return 10100023;
            }
            if (file.length() == 0) {
                Logger.w(TAG, "file length is 0: " + filePath);
                return 10100024;
            }
        }
        mWLock.lock();
        try {
            String fileGuid = fileTransferItem.getGuid();
            // When the database already has a record for this guid and kind, its stored status
            // decides the outcome instead of the caller's item: Paused goes on to start, Waiting
            // returns 10100008, and Running returns 10100007.
            FileTransferItem oldTransferItem = getFileTransferItem(fileGuid, isTaskToDownload);
            if (oldTransferItem != null)
                // 以数据库中存放的记录为准。
                fileTransferItem = oldTransferItem;
            FileTaskStatus status = fileTransferItem.getTaskStatus();
            // 不存在该任务并且该任务状态不为运行中
            if (!mFileTasks.containsKey(fileGuid) && status != FileTaskStatus.Running) {
                if (status == FileTaskStatus.Waiting) {
                    Logger.i(TAG, "Task is waitting: " + fileGuid);
                    return 10100008;
                }
                // 判断当前任务数量是否大于最大任务数量
                if (mFileTasks.size() >= mMaxFileTaskSize) {
                    Logger.i(TAG, "Task size(" + mFileTasks.size() + ") is greater than "
                            + mMaxFileTaskSize);
                    fileTransferItem.setStartTime(ServerTimeUtil.getServerTime());
                    fileTransferItem.setUrl(isTaskToDownload ? mDownloadServiceUrl : mUploadServiceUrl);
                    // 文件任务时的等待中
                    fileTransferItem.setTaskStatus(FileTaskStatus.Waiting);
                    // 将任务加入队列等待
                    mFileTransferDbHelper.insert(fileTransferItem);
                    mFileHandler.put(fileGuid, handler);
                    return 10100006;
                } else {
                    // 开启一个新任务
                    AbsFileAsyncTask<Integer, Integer> fileAsyncTask;
                    // The task, its map entry and its handler entry are all set while the write
                    // lock is held, so containsTask and getTask see the new task as soon as the
                    // lock is released.
                    if (isTaskToDownload)
                        fileAsyncTask = new FileDownloadTask(mApp, fileTransferItem);
                    else
                        // 上传
                        fileAsyncTask = new FileUploadTask(mApp, fileTransferItem);
                    fileAsyncTask.setHandler(handler);
                    fileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // 保存当前任务
                    mFileTasks.put(fileGuid, fileAsyncTask);
                    mFileHandler.put(fileGuid, handler);
                }
                // 0 is reached only when a task was actually launched, because the queued path
                // returns earlier.
                return 0;
            } else {
                Logger.i(TAG, "Task is exist: " + fileGuid);
            }
        } finally {
            mWLock.unlock();
        }
        // Reached only through the "Task is exist" branch.
        return 10100007;
    }

    /**
     * 停止指定文件上传任务或文件下载任务。
     * 
     * @see #deleteTask(String, boolean, boolean, boolean)
     * @param fileGuid 文件唯一标识
     * @param isTaskToDownload 设置为{@code true}表示停止指定的下载任务，{@code false}表示停止指定的上传任务
     */
    public void stopTask(String fileGuid, boolean isTaskToDownload) {
        mWLock.lock();
        try {
            AbsFileAsyncTask<?, ?> asyncTask = mFileTasks.get(fileGuid);
            if (asyncTask != null) {
                // stop() is called only when the task is not already stopped and its kind matches
                // the flag. The map entries are removed either way.
                if (!asyncTask.isStopped() && asyncTask instanceof FileDownloadTask == isTaskToDownload)
                    asyncTask.stop();
                mFileTasks.remove(fileGuid);
                mFileHandler.remove(fileGuid);
            }
            // Runs even when no task was in the map, so a Waiting record for this guid and kind
            // becomes Paused and leaves the queue.
            mFileTransferDbHelper.update(fileGuid, isTaskToDownload, FileTaskStatus.Paused);
            // When nothing was removed and the count is still at the limit, no waiting task
            // starts.
            if (mFileTasks.size() < mMaxFileTaskSize) {
                startWaitingTask();
            }
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * <p/>
     * 将{@code fileGuid}的文件任务从正在运行的任务列表中移除，并启动等待中的任务。
     * 
     * @param fileGuid 文件唯一标识
     */
    public void finishTask(String fileGuid) {
        // Only the in-memory entries change here; the database status is left as is.
        if (!Util.isUiThread())
            throw new IllegalThreadStateException("Only run on the main thread.");
        mWLock.lock();
        try {
            // 不存在该任务
            if (!mFileTasks.containsKey(fileGuid)) {
                Logger.w(TAG, "'fileGuid' is not exist: " + fileGuid);
                return;
            }
            mFileTasks.remove(fileGuid);
            mFileHandler.remove(fileGuid);
            // 启动等待中的任务
            startWaitingTask();
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 删除指定的文件下载任务或文件上传任务</BR> <font color='#FF0000'>注：如果存在对应的任务，则会<font
     * color='#5E95DE'>先停止该任务，再删除；否则直接删除。</font></font>
     * 
     * @param fileGuid 文件唯一标识
     * @param isTaskToDownload 设置为{@code true}表示删除指定的下载任务，{@code false}
     *            表示删除指定的上传任务
     * @param deleteFile 是否删除原文件，{@code true}删除原文件，{@code false}不删除
     * @param deleteServerFile 是否删除服务端文件，{@code true}删除服务端文件，{@code false}不删除
     * @return 成功返回{@code true}，失败返回{@code false}
     */
    public boolean deleteTask(String fileGuid, boolean isTaskToDownload, boolean deleteFile, boolean deleteServerFile) {
        // The server deletion runs first, on the calling thread and outside the lock. If it fails,
        // false is returned and nothing local changes.
        if (deleteServerFile && !deleteServerFile(fileGuid))
            return false;
        mWLock.lock();
        try {
            // 不管该任务是否正在运行，都将其从任务中删除。
            AbsFileAsyncTask<?, ?> fileAsyncTask = mFileTasks.get(fileGuid);
            if (fileAsyncTask != null) {
                // As in stopTask, the handler entry is dropped and the freed slot lets one waiting
                // task start.
                if (!fileAsyncTask.isStopped() && fileAsyncTask instanceof FileDownloadTask == isTaskToDownload)
                    fileAsyncTask.stop();
                mFileTasks.remove(fileGuid);
                mFileHandler.remove(fileGuid);
                if (mFileTasks.size() < mMaxFileTaskSize)
                    startWaitingTask();
            }
            // The path to delete comes from the database record, so when there is no record, no
            // local file is removed. true is still returned.
            FileTransferItem fileTransferItem = mFileTransferDbHelper.getFileTransferItem(fileGuid,
                    isTaskToDownload);
            if (fileTransferItem != null) {
                mFileTransferDbHelper.delete(fileGuid, isTaskToDownload);
                if (deleteFile)
                    (new File(fileTransferItem.getFilePath())).delete();
            }
            return true;
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * Launches Paused records while free slots remain and marks the rest Waiting. No handler is
     * attached to the tasks started here.
     */
    public void startAllTask() {
        mWLock.lock();
        try {
            // Example: with the limit 5 and 2 executing, count is 3, so the first three Paused
            // records start. If the limit was lowered below the current size, count is not
            // positive and every record becomes Waiting.
            int count = mMaxFileTaskSize - mFileTasks.size();

            List<FileTransferItem> itemList = mFileTransferDbHelper.getFileTransferItemList(
                    new FileTaskStatus[] { FileTaskStatus.Paused }, null, -1L, -1);
            for (FileTransferItem fileTransferItem : itemList) {
                if (count > 0) {
                    AbsFileAsyncTask<Integer, Integer> fileAsyncTask;
                    if (fileTransferItem.isDownload()) {
                        // 开启新的下载任务。
                        fileAsyncTask = new FileDownloadTask(mApp, fileTransferItem);
                    } else {
                        // 开启新的上传任务。
                        fileAsyncTask = new FileUploadTask(mApp, fileTransferItem);
                    }
                    mFileTasks.put(fileTransferItem.getGuid(), fileAsyncTask);
                    fileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    count--;
                } else {
                    mFileTransferDbHelper.update(fileTransferItem.getGuid(), fileTransferItem.isDownload(),
                            FileTaskStatus.Waiting);
                }
            }
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * Stops every task, empties the executing map and turns all Running and Waiting records into
     * Paused, so the queue is emptied as well.
     */
    public void stopAllTask() {
        mWLock.lock();
        try {
            Collection<AbsFileAsyncTask<?, ?>> collection = mFileTasks.values();
            Iterator<AbsFileAsyncTask<?, ?>> iterator = collection.iterator();
            while (iterator.hasNext()) {
                AbsFileAsyncTask<?, ?> fileAsyncTask = iterator.next();
                if (fileAsyncTask != null && !fileAsyncTask.isStopped())
                    fileAsyncTask.stop();
            }
            // mFileHandler is not cleared, so handlers stay registered for guids that are started
            // again later.
            mFileTasks.clear();
            List<FileTransferItem> itemList = mFileTransferDbHelper.getFileTransferItemList(
                    new FileTaskStatus[] { FileTaskStatus.Running, FileTaskStatus.Waiting }, null, -1L, -1);
            for (FileTransferItem fileTransferItem : itemList) {
                mFileTransferDbHelper.update(fileTransferItem.getGuid(), fileTransferItem.isDownload(),
                        FileTaskStatus.Paused);
            }
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 获取{@code FileTransferItem}用于确保{@code fileGuid}的文件操作中未处理或已处理/已完成
     * 
     * @param fileGuid 文件唯一标识
     * @param isTaskToDownload 设置为{@code true}表示查找{@code fileGuid}的下载
     *            任务，{@code false}表示查找{@code fileGuid}的上传任务
     * @return {@code FileTransferItem}对象数据或{@code null}
     */
    public FileTransferItem getFileTransferItem(String fileGuid, boolean isTaskToDownload) {
        // Reads the database directly without taking either lock.
        return mFileTransferDbHelper.getFileTransferItem(fileGuid, isTaskToDownload);
    }

    /**
     * <p/>
     * 通过文件下载接口的URL地址获取服务端文件大小。
     * 
     * @param fileGuid 文件唯一标识
     * @return 返回数组{@code long[]}文件大小信息数组
     */
    public long[] getFileSizeFromServer(String fileGuid) {
        // The client is built from the download URL.
        HttpClient httpClient = new HttpClient(mDownloadServiceUrl);
        return getFileSizeFromServer(fileGuid, httpClient);
    }

    /**
     * <p/>
     * 通过自定义的{@code HttpClient}获取服务器的文件大小信息。
     * 
     * @param fileGuid 文件唯一标识
     * @param httpClient 上下文客户端对象，如果使用默认{@code HttpClient}，请使用{@link #getFileSizeFromServer(String)}
     * @return 返回数组{@code long[]}文件大小信息数组
     */
    public long[] getFileSizeFromServer(String fileGuid, HttpClient httpClient) {
        // The meaning of each element in the returned array is defined by
        // FileDownloadTask.getFileSizeFromServer.
        return FileDownloadTask.getFileSizeFromServer(fileGuid, httpClient, new FileDownloadResult());
    }

    /**
     * <p/>
     * 删除服务端指定文件。
     * 
     * @param fileGuid 文件唯一标识
     * @return {@code true}表示删除成功
     */
    public boolean deleteServerFile(String fileGuid) {
        // Deletion goes through the upload service URL, not the download one.
        HttpClient httpClient = new HttpClient(mUploadServiceUrl);
        return deleteServerFile(fileGuid, httpClient);
    }

    /**
     * <p/>
     * 删除服务端指定文件。
     * 
     * @param fileGuid 文件唯一标识
     * @param httpClient 上下文客户端对象，如果使用默认{@code HttpClient}，请使用{@link #deleteServerFile(String)}
     * @return {@code true}表示删除成功
     */
    public boolean deleteServerFile(String fileGuid, HttpClient httpClient) {
        FileDataParam dataParam = new FileDataParam();
        dataParam.setGuid(fileGuid);
        dataParam.setCompressType(String.valueOf(COMPRESS_TYPE.value()));
        dataParam.setDataPacketCurrent("-1"); // 标记为删除服务端文件
        // Compression comes from the static COMPRESS_TYPE and the cipher from DataManager,
        // matching how other requests are built.
        dataParam.setDefault(true);
        dataParam.setCipherType(DataManager.CIPHER_TYPE);
        try {
            DataResult dataResult = httpClient.send(dataParam);
            // Success needs both an error code of "0000", matched case-insensitively, and an
            // "iscomplete" value of "1" in the JSON result. Any other response, and any exception
            // from sending, parsing or the String cast, is logged and returns false.
            if ("0000".equalsIgnoreCase(dataResult.getErrorCode())) {
                Map<?, ?> dataMap = JsonUtil.getJsonObjectMapper().readValue(dataResult.getResult(), Map.class);
                String iscomplete = (String) dataMap.get("iscomplete");
                if ("1".equalsIgnoreCase(iscomplete)) {
                    return true;
                } else {
                    Logger.w(TAG, "Failed to delete file: " + dataResult.toString());
                }
            } else {
                Logger.w(TAG, "Failed to delete file: " + dataResult.toString());
            }
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
        return false;
    }

    /**
     * 启动一个等待中的任务。
     */
    private void startWaitingTask() {
        // Callers hold the write lock, which also guards the mFileHandler read and the mFileTasks
        // put below. Only the first record returned is used.
        List<FileTransferItem> itemList = mFileTransferDbHelper.getFileTransferItemList(
                new FileTaskStatus[] { FileTaskStatus.Waiting }, null, 0L, 1);
        if (itemList != null && !itemList.isEmpty()) {
            // A list longer than one is logged as an error, but its first item is still started.
            if (itemList.size() > 1)
                Logger.e(TAG, "finishTask: fileTransferItemList error.");

            FileTransferItem fileTransferItem = itemList.get(0);
            AbsFileAsyncTask<?, ?> fileAsyncTask;
            if (fileTransferItem.isDownload()) {
                // 开启新的下载任务。
                fileAsyncTask = new FileDownloadTask(mApp, fileTransferItem);
            } else {
                // 开启新的上传任务。
                fileAsyncTask = new FileUploadTask(mApp, fileTransferItem);
            }
            // 设置任务进入等待时登记的处理接口
            fileAsyncTask.setHandler(mFileHandler.get(fileAsyncTask.getFileGuid()));
            fileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Adding the task makes it count toward the limit. This method neither checks the
            // limit, leaving that to its callers, nor changes the record's status in the database.
            mFileTasks.put(fileTransferItem.getGuid(), fileAsyncTask);
        }
    }
}

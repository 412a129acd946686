/*
 * Runs the app's self-update as a process-wide singleton. getServerUpdateInfo asks the router
 * server for the latest version and caches the parsed UpdateInfo in UpdateConfig. download and
 * stop both read that cached record, so a server query must have stored one first. download hands
 * a task to FileManager and relays its messages to the caller's Handler. The mDownloading flag is
 * shared by download, its relay handler and stop. install opens up file permissions when the APK
 * sits in the private data directory, then launches the system installer. getFileTransferServerUrl
 * separately sets FileManager's upload and download service addresses.
 */
package com.lorrirex.common.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.lorrirex.common.app.BaseApplication;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.data.DataResult;
import com.lorrirex.common.data.JsonUtil;
import com.lorrirex.common.data.RouterDataParam;
import com.lorrirex.common.enums.FileSecurityLevel;
import com.lorrirex.common.file.FileManager;
import com.lorrirex.common.file.FileTransferItem;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.net.http.HttpClient;
import com.lorrirex.common.util.FileUtil;
import com.lorrirex.common.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 更新管理类
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";

    /**
     * The constructor casts the application context to BaseApplication, so a ClassCastException
     * follows if the app's Application class is not a BaseApplication.
     */
    private BaseApplication mApp;
    /**更新配置信息*/
    private UpdateConfig mUpdateConfig;
    /**文件管理类*/
    private FileManager mFileManager;

    /**是否正在下载*/
    private volatile boolean mDownloading = false;
    /**单实例对象*/
    private static volatile UpdateManager mInstance;

    /**
     * 构造器
     *
     */
    private UpdateManager(Context context) {
        // Only the application context is kept, so the long-lived singleton holds no Activity.
        mApp = (BaseApplication) context.getApplicationContext();
        mUpdateConfig = new UpdateConfig(context);
        mFileManager = FileManager.getInstance(context);
    }

    /**
     * 获取单实例对象
     *
     */
    public static UpdateManager getInstance(Context context) {
        // Double-checked locking. The volatile mInstance makes a fully built object visible to
        // other threads. Only the first caller's context is used; later calls ignore their
        // argument.
        if (mInstance == null) {
            synchronized (UpdateManager.class) {
                if (mInstance == null) {
                    mInstance = new UpdateManager(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * 获取当前APP的版本号
     */
    public String getLocalVersion() {
        // Stays "" when the package lookup fails. download then compares "" against the server's
        // latest version.
        String versionName = "";
        try {
            PackageInfo packageInfo = mApp.getPackageManager().getPackageInfo(
                    mApp.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "get versionName exception", e);
        }
        return versionName;
    }

    /**
     * 获取本地更新信息
     */
    public UpdateInfo getLocalUpdateInfo() {
        // Returns whatever UpdateConfig holds, which getServerUpdateInfo sets after each
        // successful parse.
        return mUpdateConfig.getUpdateInfo();
    }

    /**
     * 获取文件服务订阅地址
     *
     * @param ip
     * @param port
     * @return 操作是否成功
     *
     */
    public boolean getFileTransferServerUrl(String ip, int port) {
        // 根据路由服务器地址获取服务地址
        try {
            String routerUrl = "http://" + ip + ":" + port + "/LYAPPServer/WSDLServices";
            HttpClient httpClient = new HttpClient(routerUrl);

            RouterDataParam dp = new RouterDataParam();
            dp.setServerCode("1006");
            dp.setFounctionCode("10060003");
            dp.setDefault(true);

            DataResult result = httpClient.send(dp);
            // Both the transport code and the business code must equal "0000", ignoring case.
            // Otherwise the result is logged and false is returned.
            if ("0000".equalsIgnoreCase(result.getErrorCode())) {
                if ("0000".equalsIgnoreCase(result.getBusinessErrorCode())) {
                    // The reply is read as a raw Map. A missing key passes null to FileManager. A
                    // non-string value throws ClassCastException, which the catch below turns into
                    // false.
                    Map map = JsonUtil.getJsonObjectMapper().readValue(
                            result.getResult(), Map.class);
                    FileManager.getInstance(mApp).setDownloadServiceUrl(
                            (String) map.get("downloadfileservice"));
                    FileManager.getInstance(mApp).setUploadServiceUrl(
                            (String) map.get("uploadfileservice"));

                    return true;
                } else {
                    Logger.e(TAG, "Failed to get url from file transfer server："
                            + result.toString());
                }
            } else {
                Logger.e(TAG, "Failed to get url from file transfer server："
                        + result.toString());
            }
        } catch (Exception e) {
            // Every exception, from the network, JSON parsing or casts, ends here and makes the
            // method return false.
            Logger.e(TAG, "Failed to get url from file transfer server: ", e);
        }
        return false;
    }

    /**
     * 从服务器获取更新信息.
     *
     * @param ip
     * @param port
     * @return {@link UpdateInfo}, 如果失败返回null.
     */
    public UpdateInfo getServerUpdateInfo(String ip, int port) {
        UpdateInfo updateInfo = null;
        try {
            String routerUrl = "http://" + ip + ":" + port
                    + "/LYAPPServer/WSDLServices";
            HttpClient httpClient = new HttpClient(routerUrl);

            // router data
            RouterDataParam dp = new RouterDataParam();
            dp.setServerCode("1005");
            dp.setFounctionCode("10050001");

            // The query sends the app name, the device type's numeric value as a string, the
            // device token and the local version from getLocalVersion.
            Map<String, Object> params = new HashMap<>();
            params.put("appname", mApp.getName());
            params.put("devicetype", String.valueOf(mApp.getDeviceType().value()));
            params.put("devicetoken", DataManager.getInstance().getDeviceToken());
            params.put("currentversion", this.getLocalVersion());

            dp.setParams(params);

            dp.setDefault(true);

            DataResult result = httpClient.send(dp);
            if ("0000".equalsIgnoreCase(result.getErrorCode())) {
                if ("0000".equalsIgnoreCase(result.getBusinessErrorCode())) {
                    // 解析业务数据
                    String json = result.getResult();
                    // updateInfo is set only when both codes are "0000" and parsing succeeds. Any
                    // earlier failure leaves it null.
                    updateInfo = JsonUtil.getJsonObjectMapper().readValue(
                            json, UpdateInfo.class);
                    Logger.d(TAG, "Latest version info: " + updateInfo.toString());
                } else {
                    Logger.w(TAG, "Failed to get version from server: "
                            + result.toString());
                }
            } else {
                Logger.w(TAG, "Failed to get version from server: "
                        + result.toString());
            }
        } catch (Exception e) {
            Logger.e(TAG, "Failed to get version from server: ", e);
        }

        // Only a successful parse replaces the cached record. On failure the older cached record
        // stays, and null is returned.
        if (updateInfo != null) {
            mUpdateConfig.setUpdateInfo(updateInfo);// 缓存更新信息
        }

        return updateInfo;
    }

    /**
     * 下载最新版本
     *
     * @param filePath 本地文件保存路径
     * @param handler  {@link Handler}, 可为null, 下载过程中收到的消息:
     *                 10100027: 下载进度, arg1表示当前文件块大小, arg2表示当前文件块的总大小.
     *                 10100028、10100025、10100026: 由文件管理器的结束状态转换而来.
     * @return 状态值, 0表示开始下载
     */
    public int download(String filePath, final Handler handler) {
        // The main-thread check also matters for the Handler below. It is built without a Looper,
        // so it binds to the calling thread's Looper, and every relayed message is then handled on
        // the main thread.
        if (!Util.isUiThread()) {
            throw new IllegalThreadStateException("Only run on the main thread.");
        }

        final UpdateInfo updateInfo = mUpdateConfig.getUpdateInfo();

        // 如果获取不到最新版本值，或者最新版和当前版本相同则返回错误码
        if (updateInfo == null
                || this.getLocalVersion().equalsIgnoreCase(
                updateInfo.getLatestVersion())) {
            // Returned when nothing is cached or when latest equals local, ignoring case. For
            // example, local "1.2.0" and latest "1.2.0" give 10100023. Only equality is tested,
            // not version order.
            return 10100023;
        }

        final String guid = updateInfo.getFileGuid();// 获取最新版文件guid
        // Either the local flag or an existing FileManager task for the same guid rejects the
        // call. It returns 10100021, the same code that startTask's 10100007 maps to below.
        if (mDownloading || mFileManager.containsTask(guid)) {
            return 10100021;
        }

        // The task is built entirely from the cached record plus the caller's save path.
        FileTransferItem newTask = new FileTransferItem();
        newTask.setGuid(guid);
        newTask.setDownload(true);
        newTask.setFileSize(updateInfo.getFileSize());
        newTask.setFilePath(filePath);
        newTask.setSecurityLevel(FileSecurityLevel.Normal);// 默认安全级别

        // Translates FileManager messages into this class's codes for the caller. Progress carries
        // the block's current and total sizes as arg1 and arg2. Among these cases, only 10100013
        // clears mDownloading.
        Handler downloadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 10100012:
                        FileTransferItem task = (FileTransferItem) msg.obj;
                        if (handler != null) {
                            handler.obtainMessage(10100027,
                                    task.getBlockCurrentSize(),
                                    task.getBlockTotalSize()).sendToTarget();
                        }
                        break;
                    case 10100013:
                        mDownloading = false;
                        if (handler != null) {
                            handler.sendEmptyMessage(10100028);
                        }
                        break;
                    case 10100014:
                        if (handler != null) {
                            handler.sendEmptyMessage(10100025);
                        }
                        break;
                    case 10100015:
                        if (handler != null) {
                            handler.sendEmptyMessage(10100026);
                        }
                        break;
                }
            }
        };

        // Each known startTask result maps to one return code. Only 0 sets mDownloading. An
        // unlisted value throws IllegalStateException, so a new FileManager code must be added
        // here.
        switch (mFileManager.startTask(newTask, downloadHandler)) {
            case 10100006:
                return 10100020;
            case 10100007:
                return 10100021;
            case 10100008:
                return 10100022;
            case 0:
                this.mDownloading = true;
                return 0;
            case 10100016:
                return 10100024;
            default:
                throw new IllegalStateException("Unknown error code");
        }
    }

    /**
     * 停止下载
     */
    public void stop() {
        // Nothing happens without a cached record or when no download is marked active. The guid
        // is read from the cache again, so it matches download's task only if the cache has not
        // been replaced since.
        final UpdateInfo updateInfo = mUpdateConfig.getUpdateInfo();

        if (updateInfo == null) {
            return;
        }

        if (!mDownloading) {
            return;
        }

        final String guid = updateInfo.getFileGuid();// 获取最新版文件guid
        mFileManager.stopTask(guid, true);
        // 一些涉及标识的初始化
        this.mDownloading = false;
    }

    /**
     * 安装指定路径下的APK
     *
     * @param filePath APK文件路径
     * @return {@code true} 如果文件存在并且调用Intent安装成功, {@code false} 否则失败.
     */
    public boolean install(String filePath) {
        // Rejects null or empty paths and paths with no ".apk". lastIndexOf only checks that
        // ".apk" occurs somewhere, so "/x/a.apk.tmp" passes this test.
        if (Util.isNullOrEmpty(filePath) || filePath.lastIndexOf(".apk") == -1) {
            return false;
        }

        File file = new File(filePath);

        if (!file.isFile()) {
            return false;
        }

        // The installer cannot read files inside the app's private data directory. So the parent
        // directory gets 711, letting others traverse it, and the file gets 604, letting others
        // read it. The exec results are ignored, so a failed chmod does not stop the install.
        if (filePath.startsWith(mApp.getApplicationInfo().dataDir)) {
            // 包含私有目录，则设置文件权限
            // 设置目录权限
            String parentDir = FileUtil.getParentPath(filePath);
            exec(new String[]{"chmod", "711", parentDir});
            // 设置文件权限
            exec(new String[]{"chmod", "604", filePath});
        }

        // A file Uri with the APK MIME type opens the package installer. FLAG_ACTIVITY_NEW_TASK is
        // required because the start comes from the application context, not an Activity.
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        newIntent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        mApp.startActivity(newIntent);
        // true only means the install Intent was started, not that installation finished.
        return true;
    }

    /**
     * 执行命令
     *
     * @param cmdArray 命令数组
     * @return {@link String}, {@code error stream data + 换行符 + input stream data}; 执行失败时返回空字符串.
     */
    private String exec(String[] cmdArray) {
        // Runs the command and builds the result from stderr first, then a '\n', then stdout. Both
        // streams are read to the end, one after the other, on the calling thread.
        ProcessBuilder pb = new ProcessBuilder(cmdArray);

        Process process = null;
        // 用一个读输出流类去读
        InputStream errorStream = null;
        InputStream inputStream = null;
        String result = "";

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            process = pb.start();
            errorStream = process.getErrorStream();
            // 写错误流中的内容
            int c = -1;
            while ((c = errorStream.read()) != -1) {
                baos.write(c);
            }
            // 写换行符
            baos.write('\n');
            inputStream = process.getInputStream();
            // 写输出流的内容
            c = -1;
            while ((c = inputStream.read()) != -1) {
                baos.write(c);
            }

            byte[] outDatas = baos.toByteArray();
            // The bytes are decoded with the platform default charset.
            result = new String(outDatas);
        } catch (Exception e) {
            // On any failure, result stays "" and the failing command array is logged.
            Logger.e(TAG, "Failed to exec: " + Arrays.toString(cmdArray), e);
        } finally {
            // 记得关闭资源
            if (errorStream != null) {
                try {
                    errorStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                // The process is destroyed in finally. waitFor is never called and the exit code
                // is not examined.
                process.destroy();
            }
        }

        Logger.d(TAG, "exec result: " + result);
        return result;
    }

}

/*
 * Exposes a React Native module that uploads a local file to a server URL and settles a JavaScript
 * promise with the outcome. The public uploadFile checks and defaults the options on the calling
 * thread, then builds a FileTransferItem. It starts a new thread that reads the whole file,
 * Base64-encodes it into a FileDataParam and sends it through HttpClient. The promise is rejected
 * early if validation fails; otherwise the worker thread resolves or rejects it. JavaScript
 * reaches the module under the name returned by getName.
 */
package com.module.eapUploader;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.lorrirex.common.data.DataResult;
import com.lorrirex.common.data.FileDataParam;
import com.lorrirex.common.data.JsonUtil;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.enums.FileSecurityLevel;
import com.lorrirex.common.file.FileManager;
import com.lorrirex.common.file.FileTransferItem;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.mobile.MobileUtil;
import com.lorrirex.common.net.http.HttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EAPUploadManager extends ReactContextBaseJavaModule {
    private static final String TAG = "EAPUploadManager";

    public EAPUploadManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    /**
     * Entry point called from JavaScript; every validation failure rejects and returns before any
     * thread starts.
     */
    @ReactMethod
    public void uploadFile(ReadableMap options,Promise promise) {
       if(options == null){
           if(promise != null){
               promise.reject("err","params must not be null");
           }
           return;
       }

        HashMap<String, Object> map = options.toHashMap();
        Log.d(TAG,map.toString());
        // Every value becomes a string, so numbers or booleans from JavaScript arrive in their
        // toString form. Null values are kept as null entries, and TextUtils.isEmpty then treats
        // them as missing.
        HashMap<String, String> params = convertObjectMapToStringMap(map);
        String filePath = params.get("filePath");
        if(TextUtils.isEmpty(filePath)){
            promise.reject("err","filePath must not be empty");
            return;
        }
        if(filePath.startsWith("file://")){
            filePath = filePath.substring(7);
        }
        File file = new File(filePath);
        if(!file.exists() || file.isDirectory()){
            promise.reject("err","file not exists or isDirectory");
            return;
        }
        String url = params.get("url");
        if(TextUtils.isEmpty(url)){
            promise.reject("err","url must not be empty");
            return;
        }
        String user = params.get("user");
        if(TextUtils.isEmpty(user)){
            promise.reject("err","user must not be empty");
            return;
        }
        String deviceToken  = params.get("deviceToken");
        if(TextUtils.isEmpty(deviceToken)){
            // Falls back to the device id when no token is supplied.
            deviceToken = MobileUtil.getDeviceId(getReactApplicationContext());
        }
        String fileType  = params.get("fileType");
        if(TextUtils.isEmpty(fileType)){
            // Takes everything from the last dot, including the dot, so "/x/report.pdf" gives
            // ".pdf"; a path with no dot gives "".
            int i = filePath.lastIndexOf(".");
            if(i >= 0){
                fileType = filePath.substring(i);
            }else{
                fileType = "";
            }
        }
        String guid = params.get("guid");
        if(TextUtils.isEmpty(guid)){
            guid = UUID.randomUUID().toString();
        }
        final FileTransferItem fileTransferItem = createFileTransferItem(filePath, url,guid);
        final String user_f = user;
        // Ensures a leading dot: "pdf" becomes ".pdf", and an empty type becomes ".".
        final String fileType_f = fileType.startsWith(".") ? fileType : "."+fileType;
        final String deviceToken_f = deviceToken;
        final Promise promise_f = promise;
        // File reading and the network call run on a separate thread so the bridge thread is not
        // blocked; the final copies above are what the anonymous class captures.
        Thread thread = new Thread() {
            @Override
            public void run() {
                uploadFile(fileTransferItem, user_f, fileType_f, deviceToken_f, promise_f);
            }
        };
        thread.start();
    }

    /**
     * Converts every entry, so the result always has the same keys as the input.
     */
    private HashMap<String, String> convertObjectMapToStringMap(Map<String, Object> objectMap) {
        HashMap<String, String> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                result.put(key, (String) value);

            } else if(value != null){
                result.put(key, value.toString());

            }else {
                result.put(key,null);
            }
        }
        return result;
    }

    /**
     * Always builds an upload item with module code ATTACHMENT and the lowest security level; the
     * file size is read from disk here.
     */
    private FileTransferItem createFileTransferItem(String filePath, String url,String guid) {
        FileTransferItem fileTranferItem = new FileTransferItem();
        fileTranferItem.setGuid(guid);
        fileTranferItem.setDownload(false);
        fileTranferItem.setModuleCode("ATTACHMENT");
        fileTranferItem.setFilePath(filePath);
        fileTranferItem.setSecurityLevel(FileSecurityLevel.Lowest);
        fileTranferItem.setUrl(url);
        // the whole file is sent as a single block
        fileTranferItem.setBlockTotalSize(1);
        // Block index 1 of a total of 1, matching the single-block upload.
        fileTranferItem.setBlockCurrentSize(1);
        fileTranferItem.setFileSize(new File(filePath).length());
        return fileTranferItem;
    }
    /**
     * Copies the item's fields into a FileDataParam, embeds the file content and sends it. The
     * returned message is discarded by the thread that calls this method.
     */
    private String uploadFile(FileTransferItem fileTranferItem, String user, String fileType, String deviceToken, Promise promise) {
        String filePath = fileTranferItem.getFilePath();
        if (deviceToken == null) {
            deviceToken = MobileUtil.getDeviceId(getReactApplicationContext());
        }
        String resMsg= null;
        FileInputStream fileInputStream = null;
        try {
            FileDataParam paramObj = new FileDataParam();
            paramObj.setDeviceToken(deviceToken);
            paramObj.setGuid(fileTranferItem.getGuid());
            paramObj.setCompressType(String.valueOf(FileManager.COMPRESS_TYPE.value()));
            paramObj.setModuleCode(fileTranferItem.getModuleCode());
            paramObj.setFileType(fileType);
            paramObj.setFileSize(String.valueOf(fileTranferItem.getFileSize()));
            paramObj.setFileSecurityLevel(String.valueOf(fileTranferItem.getSecurityLevel().value()));
            paramObj.setDataPacketCount(String.valueOf(fileTranferItem.getBlockTotalSize()));
            paramObj.setDataPacketCurrent(String.valueOf(fileTranferItem.getBlockCurrentSize()));
            // The default flag is true only for Normal security; items from createFileTransferItem
            // use Lowest, so it is sent as false.
            paramObj.setDefault(fileTranferItem.getSecurityLevel() == FileSecurityLevel.Normal);
            paramObj.setCipherType(CipherType.None);
            paramObj.setUserId(user);

            // The buffer is sized from the length recorded when the item was created. Passing
            // readCount to the encoder means only the bytes actually read are encoded.
            byte[] bytes = new byte[(int) fileTranferItem.getFileSize()];
            File file = new File(filePath);
            fileInputStream = new FileInputStream(file);
            int readCount = fileInputStream.read(bytes);
            String data = Base64.encodeToString(bytes, 0, readCount, Base64.DEFAULT);
            paramObj.setContent(data);
            HttpClient client = new HttpClient(fileTranferItem.getUrl());
            DataResult dataResult = client.send(paramObj);
            Log.i(TAG, "upload result:" + dataResult.getResult());
            // Only error code "0000", compared ignoring case, counts as success. The iscomplete
            // flag in the result JSON is parsed and logged, but the promise resolves with
            // "success" whatever its value.
            if ("0000".equalsIgnoreCase(dataResult.getErrorCode())) {
                Map<String, String> jsonObjectMap = JsonUtil.getJsonObjectMapper().readValue(dataResult.getResult(), Map.class);
                boolean isServerComplete = "1".equals(jsonObjectMap.get("iscomplete"));
                Logger.d("FileUploadTask", "Server is complete: " + isServerComplete);
                promise.resolve("success");
} else {
                resMsg ="Failed to upload file: " + filePath + ", DataResult: " + dataResult;
                Log.i(TAG, resMsg);
                promise.reject("上传失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            resMsg ="Failed to upload file: " + filePath;
            promise.reject("上传失败");
        } finally {
            // Closes the stream on every path; an error while closing is ignored.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return resMsg;
    }

    @Override
    public String getName() {
        return "RNEAPFileUploader";
    }
}

/*
 * Caches one UpdateInfo in a private SharedPreferences file named "UpdateConfig", with one key per
 * field. setUpdateInfo writes all eight fields together, and getUpdateInfo rebuilds a new object
 * from them. Each call opens the preferences again through the application context.
 */
package com.lorrirex.common.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 更新信息的缓存，保存在应用的配置文件中
 */
public class UpdateConfig {

    private static final String SP_NAME = "UpdateConfig";

    private Context mContext;

    public UpdateConfig(Context context) {
        // Keeps the application context instead of the given one, so the cache never holds on to
        // an Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * 获取缓存的更新信息，没有则返回null
     */
    public UpdateInfo getUpdateInfo() {
        SharedPreferences sp = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // A saved LATEST_VERSION marks an entry as present. SharedPreferences treats putString
        // with null as a remove, so an info saved with a null latest version reads back as null.
        // Other missing keys fall back to null, 0 or false.
        if (!sp.contains("LATEST_VERSION")) {
            return null;
        }
        UpdateInfo info = new UpdateInfo();
        info.setUrl(sp.getString("URL", null));
        info.setFileGuid(sp.getString("FILE_GUID", null));
        info.setServerFilePath(sp.getString("SERVER_FILE_PATH", null));
        info.setFileSize(sp.getLong("FILE_SIZE", 0));
        info.setLatestVersion(sp.getString("LATEST_VERSION", null));
        info.setRemark(sp.getString("REMARK", null));
        info.setForced(sp.getBoolean("FORCED", false));
        info.setHasNewVersion(sp.getBoolean("HAS_NEW_VERSION", false));
        return info;
    }

    public void setUpdateInfo(UpdateInfo info) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("URL", info.getUrl());
        editor.putString("FILE_GUID", info.getFileGuid());
        editor.putString("SERVER_FILE_PATH", info.getServerFilePath());
        editor.putLong("FILE_SIZE", info.getFileSize());
        editor.putString("LATEST_VERSION", info.getLatestVersion());
        editor.putString("REMARK", info.getRemark());
        editor.putBoolean("FORCED", info.isForced());
        editor.putBoolean("HAS_NEW_VERSION", info.hasNewVersion());
        // commit writes to storage on the calling thread before returning.
        editor.commit();
    }
}

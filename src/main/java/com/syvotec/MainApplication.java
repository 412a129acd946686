/*
 * Fills in the hooks of BaseApplication for a phone: the app name and icon from resources, and a
 * SQLite creator whose only creation script sets up the file transfer table. It supplies no SQLite
 * updater. It also holds one React Native host whose sole package is the upload package.
 */
package com.syvotec;

import android.database.sqlite.SQLiteDatabase;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.lorrirex.common.app.BaseApplication;
import com.lorrirex.common.enums.DeviceType;
import com.lorrirex.common.file.FileTransferDbHelper;
import com.lorrirex.common.sql.SQLiteCreator;
import com.lorrirex.common.sql.SQLiteUpdater;
import com.module.eapUploader.EAPUploadPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app: the common library's base application, hosting React Native with the upload module.
 */
public class MainApplication extends BaseApplication implements ReactApplication {

    /**
     * Name and version that the creator reports through getName and getVersion.
     */
    private static final String DATABASE_NAME = "syvotec.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Built once per application and handed out by getReactNativeHost. getPackages lists only the
     * upload package, so the upload manager is the only native module it adds.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new EAPUploadPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.Android_Phone;
    }

    @Override
    public String getName() {
        // Read from string resources, so the app name follows the device locale.
        return getString(R.string.app_name);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_launcher;
    }

    @Override
    public SQLiteCreator getSQLiteCreator() {
        return new SQLiteCreator(this) {
            @Override
            public String getName() {
                return DATABASE_NAME;
            }

            @Override
            public int getVersion() {
                return DATABASE_VERSION;
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // The only statement run when the database is first made, so the file transfer
                // table is its sole table.
                db.execSQL(FileTransferDbHelper.SQL_CREATE_SCRIPT);
            }
        };
    }

    @Override
    public SQLiteUpdater getSQLiteUpdater() {
        return null;
    }
}

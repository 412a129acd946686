/*
 * Registers one native module with React Native. Each call to createNativeModules builds a new
 * EAPUploadManager bound to the given context.
 */
package com.module.eapUploader;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers the file upload module with React Native.
 */
public class EAPUploadPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new EAPUploadManager(reactContext));
    }
}

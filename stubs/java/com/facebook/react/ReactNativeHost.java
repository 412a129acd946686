/*
 * Stand-in for React Native (its runtime, a JS engine and native libraries, cannot run here):
 * only the members this app calls or overrides, in React Native's own packages and signatures.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Holds the app's React instance, made on first use from the app's packages.
 */
public abstract class ReactNativeHost {

    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            // React Native also loads a JS bundle here.
            mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
        }
        return mReactInstanceManager;
    }

    public boolean hasInstance() {
        return mReactInstanceManager != null;
    }

    protected abstract List<ReactPackage> getPackages();
}

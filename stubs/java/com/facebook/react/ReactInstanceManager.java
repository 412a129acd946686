/*
 * Stand-in for React Native (its runtime, a JS engine and native libraries, cannot run here):
 * only the members this app calls or overrides, in React Native's own packages and signatures.
 */
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Makes the React context with the packages' native modules when the first root view starts,
 * and passes back presses on (here no JavaScript handles them).
 */
public class ReactInstanceManager {

    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private @Nullable ReactApplicationContext mCurrentReactContext;
    private @Nullable DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        mApplicationContext = applicationContext;
        mPackages = packages;
    }

    /**
     * This stub builds the context at once on the calling thread, whereas React Native builds it
     * in the background.
     */
    void attachRootView(ReactRootView rootView) {
        if (mCurrentReactContext == null) {
            ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext);
            for (ReactPackage reactPackage : mPackages) {
                reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
            }
            mCurrentReactContext = reactContext;
        }
    }

    public @Nullable ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void onHostResume(DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mDefaultBackButtonImpl = defaultBackButtonImpl;
    }

    public void onBackPressed() {
        if (mDefaultBackButtonImpl != null) {
            mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
        }
    }
}

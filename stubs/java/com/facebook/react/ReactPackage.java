/*
 * Stand-in for React Native (its runtime, a JS engine and native libraries, cannot run here):
 * only the members this app calls or overrides, in React Native's own packages and signatures.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * A set of native modules an app hands to React Native.
 */
public interface ReactPackage {
    /**
     * React Native also requires createViewManagers.
     */
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}

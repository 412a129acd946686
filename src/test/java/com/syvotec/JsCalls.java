/*
 * Does what JavaScript does with a native module. module() walks from the Application through its
 * ReactNativeHost and ReactInstanceManager to the current React context and asks it for the module
 * by name. map() presents a HashMap as a ReadableMap. SettledPromise records the outcome and lets
 * the calling thread block until it arrives. The Application must implement ReactApplication, and
 * a current React context must already exist, or module() throws.
 */
package com.syvotec;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import android.app.Application;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What JavaScript does with a native module: finds it by name and calls it with a map and a
 * promise, then waits for the promise to settle.
 */
public final class JsCalls {

    private JsCalls() {
    }

    public static NativeModule module(Application app, String name) {
        return ((ReactApplication) app).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(name);
    }

    public static ReadableMap map(final HashMap<String, Object> values) {
        // The lambda builds a new copy on each call. Changes the callee makes to a copy never
        // reach values, but changes the caller makes to values show up in later calls.
        return () -> new HashMap<>(values);
    }

    /** A promise that records how it settled. */
    public static class SettledPromise implements Promise {
        /**
         * A count of one means the first resolve or reject releases await(). A later call still
         * overwrites the fields but releases nothing more.
         */
        private final CountDownLatch mLatch = new CountDownLatch(1);
        /**
         * These fields are volatile so the waiting thread sees values written by whichever thread
         * settles the promise.
         */
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
            mLatch.countDown();
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            this.message = message;
            mLatch.countDown();
        }

        @Override
        public void reject(String message) {
            // code stays null here, so toString prints only the message.
            this.message = message;
            mLatch.countDown();
        }

        public SettledPromise await() throws InterruptedException {
            if (!mLatch.await(30, TimeUnit.SECONDS)) {
                throw new AssertionError("The promise did not settle.");
            }
            return this;
        }

        @Override
        public String toString() {
            // For example, reject("E1", "boom") prints "rejected: E1, boom", and reject("boom")
            // prints "rejected: boom".
            return value != null ? "resolved: " + value : "rejected: " + (code == null ? "" : code + ", ") + message;
        }
    }
}

/*
 * Stand-in for React Native (its runtime, a JS engine and native libraries, cannot run here):
 * only the members this app calls or overrides, in React Native's own packages and signatures.
 */
package com.facebook.react.bridge;

/**
 * The JavaScript promise a native method settles.
 */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    @Deprecated
    void reject(String message);
}

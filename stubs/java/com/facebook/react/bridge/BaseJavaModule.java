/*
 * Stand-in for React Native (its runtime, a JS engine and native libraries, cannot run here):
 * only the members this app calls or overrides, in React Native's own packages and signatures.
 */
package com.facebook.react.bridge;

/**
 * Empty; React Native's supplies default lifecycle methods.
 */
public abstract class BaseJavaModule implements NativeModule {
}

/*
 * React Native host activity that starts the JavaScript component "SyvoTec" with initial props
 * carrying the EST build flag. A back press at the root sends the task to the background instead
 * of finishing the activity.
 */
package com.syvotec;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "SyvoTec";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // JavaScript receives the props as { schemeConfig: { EST: true or false } }.
        Bundle schemeConfig = new Bundle();
        schemeConfig.putBoolean("EST", BuildConfig.EST);
        final Bundle initialProperties = new Bundle();
        initialProperties.putBundle("schemeConfig", schemeConfig);
        final ReactActivityDelegateWrap reactActivityDelegate = new ReactActivityDelegateWrap(this, getMainComponentName());
        reactActivityDelegate.setLaunchOptions(initialProperties);
        return reactActivityDelegate;
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // moveTaskToBack(false) moves the task only when this activity is its root; the activity
        // is not destroyed, so React state survives.
        moveTaskToBack(false);
    }

}

/*
 * Delegate whose getLaunchOptions returns whatever bundle was stored through setLaunchOptions,
 * which lets MainActivity pass initial props to the React component.
 */
package com.syvotec;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.react.ReactActivityDelegate;

import javax.annotation.Nullable;

public class ReactActivityDelegateWrap extends ReactActivityDelegate {

    private Bundle mProps;
    public ReactActivityDelegateWrap(Activity activity, @Nullable String mainComponentName) {
        super(activity, mainComponentName);
    }

    public ReactActivityDelegateWrap(FragmentActivity fragmentActivity, @Nullable String mainComponentName) {
        super(fragmentActivity, mainComponentName);
    }

    @Nullable
    @Override
    protected Bundle getLaunchOptions() {
        return mProps;
    }


    /**
     * MainActivity sets this before returning the delegate; null means no initial props.
     */
    protected void setLaunchOptions(@Nullable Bundle launchOptions) {
        mProps = launchOptions;
    }
}

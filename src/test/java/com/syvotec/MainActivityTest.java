/*
 * Two Robolectric tests of launching MainActivity. The first checks four things: the Application
 * is a MainApplication, the root view shows the "SyvoTec" component, its launch options carry a
 * schemeConfig bundle with EST set to true, and the React context serves RNEAPFileUploader as an
 * EAPUploadManager. The second checks that pressing back on the launched activity moves its task
 * to the back without finishing it.
 */
package com.syvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;
import com.module.eapUploader.EAPUploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsSyvoTecWithSchemeConfigAndRegistersTheUploader() {
        // This is checked before any activity is built, against the Application that Robolectric
        // creates for the test.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        ReactRootView rootView = (ReactRootView) content.getChildAt(0);
        assertEquals("SyvoTec", rootView.getJSModuleName());
        // If schemeConfig is missing, getBundle returns null, and the next line fails with
        // NullPointerException rather than an assertion failure.
        Bundle schemeConfig = rootView.getAppProperties().getBundle("schemeConfig");
        assertTrue(schemeConfig.getBoolean("EST"));

        ReactApplication app = (ReactApplication) activity.getApplication();
        assertTrue(app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getNativeModule("RNEAPFileUploader") instanceof EAPUploadManager);
    }

    @Test
    public void backAtTheRootMovesTheTaskBackWithoutFinishing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // onBackPressed is called directly on the resumed activity. No key event is simulated.
        activity.onBackPressed();

        assertFalse(activity.isFinishing());
        // isTaskMovedToBack is Robolectric's record that moveTaskToBack was called on this
        // activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}

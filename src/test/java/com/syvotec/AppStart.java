/*
 * Launches MainActivity under Robolectric and prints the Application class, the root component
 * name and the launch options held by the ReactRootView that launch set as the content view. If
 * the upload.file system property names a file, it also starts AppServer on a free loopback port
 * over a temporary folder. It then looks up the RNEAPFileUploader module through JsCalls and calls
 * uploadFile with a map and a SettledPromise, the way JavaScript would. After waiting for the
 * promise, it prints how it settled and whether the server's stored copy matches the local file
 * byte for byte.
 */
package com.syvotec;

import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.module.eapUploader.EAPUploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import appserver.AppServer;

/**
 * Starts the app as a device would and prints what the JavaScript root is given; with
 * -Dupload.file=PATH it also uploads that file through the app's upload module to the server
 * stand-in, as JavaScript would. Run it through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start and resume. The cast on the next line
        // assumes the first child of android.R.id.content is a ReactRootView, and it throws
        // ClassCastException if it is not.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bundle options = root.getAppProperties();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Root component: " + root.getJSModuleName());
        System.out.println("Launch options: " + options);

        String path = System.getProperty("upload.file");
        // With no path, or an empty one, the run ends after printing and no server is started.
        if (path == null || path.isEmpty()) {
            return;
        }
        File dir = Files.createTempDirectory("appserver").toFile();
        // Port 0 lets the system choose a free port, and url() reads the bound port back. No user
        // has a dynamic key in this map.
        AppServer server = new AppServer(0, dir, AppServer.DEFAULT_KEY, new HashMap<String, String>()).start();
        try {
            HashMap<String, Object> values = new HashMap<>();
            values.put("filePath", path);
            values.put("url", server.url(AppServer.UPLOAD_PATH));
            values.put("user", "demo");
            // The guid is the name the server files the finished upload under, and getFile on the
            // line below looks for it under that name.
            values.put("guid", "demo-upload");
            EAPUploadManager uploader = (EAPUploadManager) JsCalls.module(activity.getApplication(), "RNEAPFileUploader");
            JsCalls.SettledPromise promise = new JsCalls.SettledPromise();
            uploader.uploadFile(JsCalls.map(values), promise);
            // await() waits at most 30 seconds and throws AssertionError if the promise has not
            // settled by then.
            System.out.println("uploadFile: " + promise.await());
            File stored = server.getFile("demo-upload");
            System.out.println("Server copy: " + stored + (stored.isFile()
                    ? ", identical: " + java.util.Arrays.equals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(stored.toPath()))
                    : ", missing"));
        } finally {
            // Stopping in finally frees the port even when the upload, the wait or the comparison
            // throws.
            server.stop();
        }
    }
}

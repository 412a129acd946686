/*
 * Checks EAPUploadManager, the module registered as "RNEAPFileUploader", uploading files to an
 * in-process AppServer. MainActivity is set up fully before the module is fetched from its
 * application. Each call gets a JsCalls.SettledPromise, and await blocks until the module resolves
 * or rejects it. After that the test reads value, code or message. The tests cover a stored
 * upload, two uploads that run at once, option checks and a server error.
 */
package com.module.eapUploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syvotec.JsCalls;
import com.syvotec.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class EAPUploadManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppServer server;
    private EAPUploadManager uploader;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks any free port, and the server stores what it receives under the temporary
        // folder.
        server = new AppServer(0, tmp.newFolder("server"), AppServer.DEFAULT_KEY,
                Collections.<String, String>emptyMap()).start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fetched through JsCalls by its registered module name, then cast to the class under
        // test.
        uploader = (EAPUploadManager) JsCalls.module(activity.getApplication(), "RNEAPFileUploader");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JsCalls.SettledPromise upload(HashMap<String, Object> values) throws Exception {
        JsCalls.SettledPromise promise = new JsCalls.SettledPromise();
        // A null map is passed through as is, so the null-options rejection can be checked.
        uploader.uploadFile(values == null ? null : JsCalls.map(values), promise);
        return promise.await();
    }

    private HashMap<String, Object> options(String filePath, String url, String user) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("filePath", filePath);
        values.put("url", url);
        values.put("user", user);
        return values;
    }

    @Test
    public void uploadResolvesSuccessAndTheServerHoldsTheFileUnderAMadeGuid() throws Exception {
        byte[] content = new byte[150000];
        // 150000 bytes from a fixed seed, so the stored file can be compared byte for byte.
        new Random(1).nextBytes(content);
        File file = tmp.newFile("photo.jpg");
        Files.write(file.toPath(), content);

        JsCalls.SettledPromise promise = upload(options("file://" + file.getPath(), server.url(AppServer.UPLOAD_PATH), "u1"));

        assertEquals("success", promise.value);
        // getFile("x") serves only to find the storage folder. Exactly one file there shows the
        // upload was stored, under a GUID the client made, since none is supplied.
        File[] stored = server.getFile("x").getParentFile().listFiles();
        assertEquals(1, stored.length);
        assertArrayEquals(content, Files.readAllBytes(stored[0].toPath()));
    }

    @Test
    public void twoUploadsStartedTogetherEachSettleTheirOwnPromise() throws Exception {
        File first = tmp.newFile("a.txt");
        Files.write(first.toPath(), new byte[] {1, 2, 3});
        File second = tmp.newFile("b.txt");
        Files.write(second.toPath(), new byte[] {4, 5});
        JsCalls.SettledPromise firstPromise = new JsCalls.SettledPromise();
        JsCalls.SettledPromise secondPromise = new JsCalls.SettledPromise();

        // Both uploads start before either promise is awaited. The second targets the download
        // path and so must fail, which shows each outcome goes to its own promise.
        uploader.uploadFile(JsCalls.map(options(first.getPath(), server.url(AppServer.UPLOAD_PATH), "u1")), firstPromise);
        uploader.uploadFile(JsCalls.map(options(second.getPath(), server.url(AppServer.DOWNLOAD_PATH), "u1")), secondPromise);

        assertEquals("success", firstPromise.await().value);
        assertEquals("上传失败", secondPromise.await().message);
    }

    @Test
    public void badOptionsAreRejectedWithTheirMessages() throws Exception {
        String url = server.url(AppServer.UPLOAD_PATH);
        File file = tmp.newFile("a.txt");
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        // Options are checked in this order: null map, empty path, missing file, directory, empty
        // URL, empty user. Each case yields its own message.
        assertEquals("params must not be null", upload(null).message);
        assertEquals("filePath must not be empty", upload(options("", url, "u1")).message);
        assertEquals("file not exists or isDirectory", upload(options(file.getPath() + ".missing", url, "u1")).message);
        assertEquals("file not exists or isDirectory", upload(options(tmp.getRoot().getPath(), url, "u1")).message);
        assertEquals("url must not be empty", upload(options(file.getPath(), "", "u1")).message);
        JsCalls.SettledPromise noUser = upload(options(file.getPath(), url, ""));
        // The rejection code "err" is checked only for the empty-user case.
        assertEquals("err", noUser.code);
        assertEquals("user must not be empty", noUser.message);
    }

    @Test
    public void aServerErrorRejects() throws Exception {
        File file = tmp.newFile("a.txt");
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        // The download service has no such file and answers an error.
        JsCalls.SettledPromise promise = upload(options(file.getPath(), server.url(AppServer.DOWNLOAD_PATH), "u1"));

        // A rejected promise has no value and carries the same message as a failed upload.
        assertEquals(null, promise.value);
        assertEquals("上传失败", promise.message);
    }
}

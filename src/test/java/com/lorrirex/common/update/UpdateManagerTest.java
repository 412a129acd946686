/*
 * Checks UpdateManager against an AppServer running in this process over a temporary folder. The
 * manager asks the server, given by host and port, for file-service URLs and update info.
 * Downloads then run through the FileManager singleton, which reports messages to a
 * RecordingHandler. AppHarness.resetSingletons drops the singletons, so getting them again reads
 * back only what was saved, which stands in for an app restart. Server files named
 * update/<version>.apk decide what counts as the latest version. The tests cover saved URLs and
 * info, download messages, stop and restart, and the install intent.
 */
package com.lorrirex.common.update;

import static com.lorrirex.common.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;

import com.lorrirex.common.AppHarness;
import com.lorrirex.common.AppHarness.RecordingHandler;
import com.lorrirex.common.file.FileManager;
import com.lorrirex.common.file.FileTaskStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private AppServer server;
    private File serverDir;

    @Before
    public void setUp() throws Exception {
        // Reset first so no manager, file manager or saved state from another test shapes this
        // one.
        AppHarness.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        serverDir = tmp.newFolder("server");
        // Port 0 picks any free port. The server serves files from serverDir and is given an empty
        // map.
        server = new AppServer(0, serverDir, AppServer.DEFAULT_KEY, Collections.<String, String>emptyMap()).start();
    }

    @After
    public void tearDown() {
        // Tasks are stopped before the server, so no download keeps calling a closed server.
        FileManager.getInstance(app).stopAllTask();
        server.stop();
    }

    private byte[] newVersionOnServer(int size) throws Exception {
        byte[] apk = new byte[size];
        // A fixed seed gives the same bytes on every run, and the returned array is kept to
        // compare against the downloaded file.
        new Random(1).nextBytes(apk);
        new File(serverDir, "update").mkdirs();
        Files.write(new File(serverDir, "update/1.0.0.17.apk").toPath(), apk);
        return apk;
    }

    @Test
    public void fileServiceUrlsComeFromTheRouterAndAreKept() throws Exception {
        assertTrue(UpdateManager.getInstance(app).getFileTransferServerUrl("127.0.0.1", server.getPort()));

        // After the reset, the new FileManager can only know the URLs if the earlier call saved
        // them.
        AppHarness.resetSingletons();
        FileManager fileManager = FileManager.getInstance(app);
        assertEquals(server.url(AppServer.DOWNLOAD_PATH), fileManager.getDownloadServiceUrl());
        assertEquals(server.url(AppServer.UPLOAD_PATH), fileManager.getUploadServiceUrl());
    }

    @Test
    public void updateInfoComesFromTheRouterAndIsKeptAcrossARestart() throws Exception {
        byte[] apk = newVersionOnServer(1000);

        UpdateInfo info = UpdateManager.getInstance(app).getServerUpdateInfo("127.0.0.1", server.getPort());

        assertEquals("1.0.0.17", info.getLatestVersion());
        assertTrue(info.hasNewVersion());
        assertFalse(info.isForced());
        assertEquals(apk.length, info.getFileSize());
        AppHarness.resetSingletons();
        // Read after a reset, so these values must come from what getServerUpdateInfo saved.
        UpdateInfo kept = UpdateManager.getInstance(app).getLocalUpdateInfo();
        assertEquals("1.0.0.17", kept.getLatestVersion());
        assertEquals(info.getFileGuid(), kept.getFileGuid());
        assertTrue(kept.hasNewVersion());
    }

    @Test
    public void downloadOfTheNewVersionReportsProgressAndCompletion() throws Exception {
        // Three full blocks plus 10 bytes span 4 blocks, which gives the progress counts checked
        // below.
        byte[] apk = newVersionOnServer(3 * FileManager.BLOCK_SIZE + 10);
        UpdateManager manager = UpdateManager.getInstance(app);
        manager.getFileTransferServerUrl("127.0.0.1", server.getPort());
        manager.getServerUpdateInfo("127.0.0.1", server.getPort());
        File target = new File(app.getFilesDir(), "new.apk");
        RecordingHandler handler = new RecordingHandler();

        // The first call starts the download and returns 0. A second call for the same target
        // while it runs returns 10100021 instead.
        assertEquals(0, manager.download(target.getPath(), handler));
        assertEquals(10100021, manager.download(target.getPath(), handler));
        waitFor(() -> handler.whats.contains(10100028));

        // Four 10100027 messages, one per block, and the last carries arg1 = 4 and arg2 = 4 for 4
        // of 4 blocks.
        assertEquals(4, handler.count(10100027));
        Message last = handler.messages.get(handler.whats.lastIndexOf(10100027));
        assertEquals(4, last.arg1);
        assertEquals(4, last.arg2);
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));

        // Once a download has completed, the next one starts: here a newer version.
        Files.write(new File(serverDir, "update/1.0.0.18.apk").toPath(), apk);
        manager.getServerUpdateInfo("127.0.0.1", server.getPort());
        RecordingHandler next = new RecordingHandler();
        assertEquals(0, manager.download(new File(app.getFilesDir(), "newer.apk").getPath(), next));
        waitFor(() -> next.whats.contains(10100028));
    }

    @Test
    public void downloadRulesAndStop() throws Exception {
        UpdateManager manager = UpdateManager.getInstance(app);
        assertEquals("1.0.0.16", manager.getLocalVersion());
        manager.getServerUpdateInfo("127.0.0.1", server.getPort());
        // No apk is on the server yet, so there is no newer version and download returns 10100023
        // without needing a handler.
        assertEquals(10100023, manager.download(new File(app.getFilesDir(), "same.apk").getPath(), null));

        // 40 blocks keep the download running long enough to be stopped part way through.
        newVersionOnServer(40 * FileManager.BLOCK_SIZE);
        manager.getFileTransferServerUrl("127.0.0.1", server.getPort());
        String guid = manager.getServerUpdateInfo("127.0.0.1", server.getPort()).getFileGuid();
        RecordingHandler handler = new RecordingHandler();
        assertEquals(0, manager.download(new File(app.getFilesDir(), "big.apk").getPath(), handler));
        // Waiting for the first progress message makes sure a task is really running before stop.
        waitFor(() -> handler.count(10100027) >= 1);

        manager.stop();
        // stop removes the task from FileManager but keeps its saved item, marked Paused.
        assertFalse(FileManager.getInstance(app).containsTask(guid));
        assertEquals(FileTaskStatus.Paused, FileManager.getInstance(app).getFileTransferItem(guid, true).getTaskStatus());
    }

    @Test
    public void aDownloadStoppedWhileItsSizeIsAskedCanStartAgain() throws Exception {
        newVersionOnServer(2 * FileManager.BLOCK_SIZE);
        UpdateManager manager = UpdateManager.getInstance(app);
        manager.getFileTransferServerUrl("127.0.0.1", server.getPort());
        String guid = manager.getServerUpdateInfo("127.0.0.1", server.getPort()).getFileGuid();
        // Download requests pass through this gate, which holds the first one until it is opened.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch open = new CountDownLatch(1);
        // A second local server that forwards each request to AppServer's download path once the
        // latch is opened. This lets the test stop the manager while a request is still waiting.
        HttpServer gate = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gate.createContext(AppServer.DOWNLOAD_PATH, exchange -> {
            asked.countDown();
            try {
                open.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(server.url(AppServer.DOWNLOAD_PATH)).openConnection();
            connection.setDoOutput(true);
            // The held request body is sent on unchanged, and AppServer's answer is passed back
            // with status 200.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(exchange.getRequestBody().readAllBytes());
            }
            byte[] answer = connection.getInputStream().readAllBytes();
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        gate.start();
        FileManager fileManager = FileManager.getInstance(app);
        fileManager.setDownloadServiceUrl("http://127.0.0.1:" + gate.getAddress().getPort() + AppServer.DOWNLOAD_PATH);
        File target = new File(app.getFilesDir(), "new.apk");
        try {
            assertEquals(0, manager.download(target.getPath(), new RecordingHandler()));
            // Taken before stop, because stop removes the task from FileManager.
            AsyncTask<?, ?, ?> task = fileManager.getTask(guid);
            // Order matters: wait until the gate holds the request, stop the manager, and only
            // then let the request through. The task then ends on a reply that comes after stop.
            asked.await();
            manager.stop();
            open.countDown();
            waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);

            // The item must still be Paused, and a new download of the same target must run to the
            // end.
            assertEquals(FileTaskStatus.Paused, fileManager.getFileTransferItem(guid, true).getTaskStatus());
            RecordingHandler handler = new RecordingHandler();
            assertEquals(0, manager.download(target.getPath(), handler));
            waitFor(() -> handler.whats.contains(10100028));
        } finally {
            // The gate is stopped even when an assertion fails, so its port and thread do not
            // outlive the test.
            gate.stop(0);
        }
    }

    @Test
    public void installStartsThePackageInstallerForAnApkOnly() throws Exception {
        UpdateManager manager = UpdateManager.getInstance(app);
        File apk = tmp.newFile("app.apk");
        File text = tmp.newFile("app.txt");

        // A file not ending in .apk and an .apk path that does not exist are both refused; an
        // existing .apk file is accepted even when empty.
        assertFalse(manager.install(text.getPath()));
        assertFalse(manager.install(apk.getPath() + ".missing.apk"));
        assertTrue(manager.install(apk.getPath()));

        Intent intent = shadowOf(app).getNextStartedActivity();
        // The started intent is a VIEW of the file URI with the package-archive MIME type.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Uri.fromFile(apk), intent.getData());
    }
}

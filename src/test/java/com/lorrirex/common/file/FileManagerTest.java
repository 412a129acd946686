/*
 * Drives FileManager against a local AppServer. The tests cover multi-block uploads and downloads,
 * the limit on running tasks and the queue behind it, pausing and resuming, deleting, and start
 * errors. A RecordingHandler collects the message codes each task sends, and tests either compare
 * those lists or wait for a given code with waitFor. waitForCompletion counts a task as done only
 * once it has left the active set and its stored record reads Completed. The task limit and the
 * static COMPRESS_TYPE are changed by some tests and put back in finally blocks, since they
 * outlive a single test.
 */
package com.lorrirex.common.file;

import static com.lorrirex.common.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.lorrirex.common.AppHarness;
import com.lorrirex.common.AppHarness.RecordingHandler;
import com.lorrirex.common.enums.CompressType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    /** Three whole 64 KiB blocks and a part. */
    private static final int SIZE = 3 * FileManager.BLOCK_SIZE + 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppServer server;
    private FileManager fileManager;

    @Before
    public void setUp() throws Exception {
        AppHarness.resetSingletons();
        server = new AppServer(0, tmp.newFolder("server"), AppServer.DEFAULT_KEY,
                Collections.<String, String>emptyMap()).start();
        // The server's upload and download URLs replace whatever the manager held, so every
        // transfer in these tests goes to this test's server.
        fileManager = FileManager.getInstance(RuntimeEnvironment.getApplication());
        fileManager.setUploadServiceUrl(server.url(AppServer.UPLOAD_PATH));
        fileManager.setDownloadServiceUrl(server.url(AppServer.DOWNLOAD_PATH));
    }

    @After
    public void tearDown() {
        // Stopping tasks first leaves none running against the stopped server.
        fileManager.stopAllTask();
        server.stop();
    }

    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        // A seeded Random makes the content repeatable for a given seed. Each test uses its own
        // seed, so no two files match.
        new Random(seed).nextBytes(data);
        return data;
    }

    private File localFile(String name, byte[] content) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), content);
        return file;
    }

    private static FileTransferItem item(String guid, boolean download, String path) {
        FileTransferItem item = new FileTransferItem();
        item.setGuid(guid);
        item.setDownload(download);
        item.setFilePath(path);
        return item;
    }

    private String downloadPath(String name) {
        // Downloads land under the app's files folder rather than the temporary folder.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath();
    }

    private void waitForCompletion(String guid, boolean download) throws InterruptedException {
        waitFor(() -> !fileManager.containsTask(guid)
                && fileManager.getFileTransferItem(guid, download).getTaskStatus() == FileTaskStatus.Completed);
    }

    @Test
    public void uploadSendsEveryBlockAndTheServerHoldsTheFile() throws Exception {
        byte[] content = bytes(SIZE, 1);
        File file = localFile("up.bin", content);
        RecordingHandler handler = new RecordingHandler();

        // startTask returns 0 here; the limit and error tests show it returning message codes
        // instead.
        assertEquals(0, fileManager.startTask(item("up1", false, file.getPath()), handler));
        waitForCompletion("up1", false);

        // SIZE spans 4 blocks, so the code repeated four times matches one per block, with one
        // code before and one after. The record's block count of 4 agrees.
        assertEquals(Arrays.asList(10100017, 10100019, 10100019, 10100019, 10100019, 10100020), handler.whats);
        FileTransferItem record = fileManager.getFileTransferItem("up1", false);
        assertEquals(4, record.getBlockCurrentSize());
        assertNotNull(record.getEndTime());
        assertArrayEquals(content, Files.readAllBytes(server.getFile("up1").toPath()));
    }

    private void download(String guid) throws Exception {
        byte[] content = bytes(SIZE, 2);
        // getFile gives the server's path for a guid, and its parent folder must exist before the
        // content is written.
        server.getFile(guid).getParentFile().mkdirs();
        Files.write(server.getFile(guid).toPath(), content);
        RecordingHandler handler = new RecordingHandler();
        String path = downloadPath(guid + ".bin");

        assertEquals(0, fileManager.startTask(item(guid, true, path), handler));
        waitForCompletion(guid, true);

        // Again, four repeats of one code match the four blocks, after two opening codes and
        // before one closing code.
        assertEquals(Arrays.asList(10100009, 10100010, 10100012, 10100012, 10100012, 10100012, 10100013), handler.whats);
        assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()));
        // The download must leave no .tmp file beside the target once it is done.
        assertFalse(new File(path + ".tmp").exists());
        assertTrue(server.hasEndPacket(guid));
    }

    @Test
    public void downloadFetchesEveryBlockIntoTheFile() throws Exception {
        download("down1");
    }

    @Test
    public void downloadOfZippedBlocksUnzipsThem() throws Exception {
        // Zipped blocks must give the same codes and bytes as plain ones, since the shared
        // download check is reused unchanged.
        FileManager.COMPRESS_TYPE = CompressType.Zip;
        try {
            download("down2");
        } finally {
            FileManager.COMPRESS_TYPE = CompressType.None;
        }
    }

    @Test
    public void pastTheTaskLimitATaskWaitsAndStartsWhenTheFirstFinishes() throws Exception {
        fileManager.setMaxFileTaskSize(1);
        try {
            File first = localFile("a.bin", bytes(SIZE, 4));
            File second = localFile("b.bin", bytes(SIZE, 5));
            RecordingHandler secondHandler = new RecordingHandler();

            // With the limit at 1, qa takes the only slot and qb is queued. Repeating either start
            // returns its own code, and both tasks still complete later.
            assertEquals(0, fileManager.startTask(item("qa", false, first.getPath()), new RecordingHandler()));
            assertEquals(10100006, fileManager.startTask(item("qb", false, second.getPath()), secondHandler));
            assertEquals(10100008, fileManager.startTask(item("qb", false, second.getPath()), secondHandler));
            assertEquals(10100007, fileManager.startTask(item("qa", false, first.getPath()), null));

            waitForCompletion("qa", false);
            waitForCompletion("qb", false);
            // qb ending with the closing upload code shows that the queued task started on its own
            // once qa freed the slot.
            assertTrue(secondHandler.whats.contains(10100020));
            assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(server.getFile("qb").toPath()));
        } finally {
            fileManager.setMaxFileTaskSize(5);
        }
    }

    @Test
    public void tasksUnderTheLimitRunSideBySide() throws Exception {
        RecordingHandler retrying = new RecordingHandler();
        // A download of a guid the server lacks keeps its task alive and reports 10100015, so it
        // holds a slot while the upload runs.
        fileManager.startTask(item("absent", true, downloadPath("absent.bin")), retrying);
        waitFor(() -> retrying.whats.contains(10100015));

        File file = localFile("side.bin", bytes(SIZE, 12));
        assertEquals(0, fileManager.startTask(item("side", false, file.getPath()), null));
        waitForCompletion("side", false);
        // The failing download is still active after the upload completed, so the two ran side by
        // side.
        assertTrue(fileManager.containsTask("absent"));
    }

    @Test
    public void deletingTheRunningTaskStartsTheWaitingOne() throws Exception {
        fileManager.setMaxFileTaskSize(1);
        try {
            // Forty blocks keep r running long enough to be deleted mid-transfer.
            File first = localFile("r.bin", bytes(40 * FileManager.BLOCK_SIZE, 13));
            File second = localFile("w.bin", bytes(SIZE, 14));
            RecordingHandler firstHandler = new RecordingHandler();
            RecordingHandler secondHandler = new RecordingHandler();
            fileManager.startTask(item("r", false, first.getPath()), firstHandler);
            assertEquals(10100006, fileManager.startTask(item("w", false, second.getPath()), secondHandler));
            waitFor(() -> firstHandler.count(10100019) >= 1);

            // Deleting with all three flags false still frees the slot, so w runs to completion.
            assertTrue(fileManager.deleteTask("r", false, false, false));
            waitForCompletion("w", false);
            assertTrue(secondHandler.whats.contains(10100020));
        } finally {
            fileManager.setMaxFileTaskSize(5);
        }
    }

    @Test
    public void stoppedUploadResumesFromTheSavedBlock() throws Exception {
        // Forty blocks leave room to stop the task part way through.
        byte[] content = bytes(40 * FileManager.BLOCK_SIZE, 6);
        File file = localFile("big.bin", content);
        RecordingHandler handler = new RecordingHandler();
        fileManager.startTask(item("big", false, file.getPath()), handler);
        waitFor(() -> handler.count(10100019) >= 2);

        // The task is fetched before stopping, so the test can wait on its AsyncTask status
        // afterwards.
        AbsFileAsyncTask<?, ?> task = fileManager.getTask("big");
        fileManager.stopTask("big", false);
        waitFor(() -> handler.whats.contains(10100018) && task.getStatus() == AsyncTask.Status.FINISHED);
        FileTransferItem paused = fileManager.getFileTransferItem("big", false);
        assertEquals(FileTaskStatus.Paused, paused.getTaskStatus());
        int saved = paused.getBlockCurrentSize();
        // The saved block lies strictly between the first and the last, so the stop landed
        // mid-file.
        assertTrue(saved > 0 && saved < 40);

        RecordingHandler resumed = new RecordingHandler();
        assertEquals(0, fileManager.startTask(item("big", false, file.getPath()), resumed));
        waitForCompletion("big", false);

        // Only the remaining blocks are sent. With saved at 10, the resumed run reports 30 block
        // codes, and the server file still matches byte for byte.
        assertEquals(40 - saved, resumed.count(10100019));
        assertArrayEquals(content, Files.readAllBytes(server.getFile("big").toPath()));
    }

    @Test
    public void stoppedDownloadPausesAndResumes() throws Exception {
        byte[] content = bytes(40 * FileManager.BLOCK_SIZE, 7);
        server.getFile("bigd").getParentFile().mkdirs();
        Files.write(server.getFile("bigd").toPath(), content);
        String path = downloadPath("bigd.bin");
        RecordingHandler handler = new RecordingHandler();
        fileManager.startTask(item("bigd", true, path), handler);
        waitFor(() -> handler.count(10100012) >= 2);

        AbsFileAsyncTask<?, ?> task = fileManager.getTask("bigd");
        fileManager.stopTask("bigd", true);
        // The test waits for both the code 10100011 and a finished thread before reading the
        // record, so the Paused status it reads is final.
        waitFor(() -> handler.whats.contains(10100011) && task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(FileTaskStatus.Paused, fileManager.getFileTransferItem("bigd", true).getTaskStatus());

        // Restarting with the same guid and path must end with the file equal to the server copy.
        fileManager.startTask(item("bigd", true, path), new RecordingHandler());
        waitForCompletion("bigd", true);
        assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void deleteTaskRemovesTheServerCopyTheRecordAndTheFile() throws Exception {
        File file = localFile("del.bin", bytes(1000, 8));
        fileManager.startTask(item("del", false, file.getPath()), null);
        waitForCompletion("del", false);
        assertTrue(server.getFile("del").exists());

        // The two true flags together remove the server copy and the local file, and the record
        // goes as well.
        assertTrue(fileManager.deleteTask("del", false, true, true));

        assertFalse(server.getFile("del").exists());
        assertNull(fileManager.getFileTransferItem("del", false));
        assertFalse(file.exists());
    }

    @Test
    public void stopAllTaskPausesRunningAndWaitingTasksAndStartAllTaskFinishesThem() throws Exception {
        File first = localFile("s1.bin", bytes(40 * FileManager.BLOCK_SIZE, 9));
        File second = localFile("s2.bin", bytes(SIZE, 10));
        RecordingHandler handler = new RecordingHandler();
        fileManager.setMaxFileTaskSize(1);
        try {
            fileManager.startTask(item("s1", false, first.getPath()), handler);
            // With the limit at 1, s2 waits behind s1, so stopAllTask has to pause a queued task
            // as well as a running one.
            assertEquals(10100006, fileManager.startTask(item("s2", false, second.getPath()), null));
            waitFor(() -> handler.count(10100019) >= 2);

            AbsFileAsyncTask<?, ?> task = fileManager.getTask("s1");
            fileManager.stopAllTask();
            waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            assertFalse(fileManager.containsTask("s1"));
            assertEquals(FileTaskStatus.Paused, fileManager.getFileTransferItem("s1", false).getTaskStatus());
            assertEquals(FileTaskStatus.Paused, fileManager.getFileTransferItem("s2", false).getTaskStatus());
        } finally {
            // The limit is restored before startAllTask, so both tasks can run again together.
            fileManager.setMaxFileTaskSize(5);
        }
        fileManager.startAllTask();
        waitForCompletion("s1", false);
        waitForCompletion("s2", false);
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(server.getFile("s1").toPath()));
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(server.getFile("s2").toPath()));
    }

    @Test
    public void serverFileSizeAndAMissingFile() throws Exception {
        server.getFile("sized").getParentFile().mkdirs();
        Files.write(server.getFile("sized").toPath(), bytes(SIZE, 11));

        // The server reports the byte count and the block count: SIZE bytes over 64 KiB blocks
        // rounds up to 4.
        assertArrayEquals(new long[] {SIZE, 4}, fileManager.getFileSizeFromServer("sized"));
        assertNull(fileManager.getFileSizeFromServer("nothing"));

        RecordingHandler handler = new RecordingHandler();
        fileManager.startTask(item("nothing", true, downloadPath("nothing.bin")), handler);
        waitFor(() -> handler.whats.contains(10100015));
        // The message sent with 10100015 carries a FileTransferError that names the guid that
        // failed.
        FileTransferError error = (FileTransferError) handler.messages.get(handler.whats.indexOf(10100015)).obj;
        assertEquals("nothing", error.getFileGuid());
        // Stopping the failing download keeps it from running on past the test.
        fileManager.stopTask("nothing", true);
    }

    @Test
    public void uploadStartErrors() throws Exception {
        File empty = tmp.newFile("empty.bin");

        // Each bad path is refused with its own code: a missing file, a folder and an empty file.
        assertEquals(10100022, fileManager.startTask(item("e1", false, empty.getPath() + ".missing"), null));
        assertEquals(10100023, fileManager.startTask(item("e2", false, tmp.getRoot().getPath()), null));
        assertEquals(10100024, fileManager.startTask(item("e3", false, empty.getPath()), null));
    }
}

/*
 * Checks the file logger end to end: it is started through the Application or through
 * Logger.start, fed lines, and its log folder is then read back. Lines are queued and written by
 * the logger's own thread, so every check waits on file content instead of asserting right away.
 * LogConfig holds static settings that one logger shares across tests. setUp and tearDown
 * therefore stop the running logger and put each setting the tests change back to its default.
 * Files are named by today's date and a three-digit count. Tests check rolling, the file-count
 * cap, start-up cleanup, level filtering and the logcat dump.
 */
package com.lorrirex.common.log;

import static com.lorrirex.common.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrirex.common.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * Computed once when the test instance is built, in the same yyyyMMdd form the logger uses for
     * its file names.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
    private Application app;

    @Before
    public void setUp() {
        // Logger is a singleton: the one started by an earlier test's Application goes first.
        Logger.stop();
        // Cleared so that no log path chosen during an earlier test carries over into this one.
        LogConfig.DIR_PATH = null;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Logger.stop();
        // LogConfig fields are static, so every value a test changes is put back here; otherwise a
        // 10-byte size cap or a raised lowest level would leak into the tests that follow.
        LogConfig.CLASS_NAME = ApplicationLogger.class.getName();
        LogConfig.FILE_MAX_SIZE = 1024 * 1024;
        LogConfig.FILE_MAX_NUMBER = 10;
        LogConfig.LOWEST_LEVEL = LogLevel.V;
    }

    /** Where the logger writes: the SD card's log folder, else the app's. */
    private File logDir() {
        return new File(FileUtil.checkSDCard() ? LogConfig.DIR_PATH : app.getApplicationInfo().dataDir + "/log");
    }

    private File logFile(int count) {
        // %03d pads the count to three digits, so count 1 gives "<today>_001.log" and count 11
        // gives "<today>_011.log".
        return new File(logDir(), String.format("%s_%03d.log", today, count));
    }

    private static String read(File file) throws Exception {
        // A file that does not exist yet reads as an empty string, so the polling below keeps
        // waiting instead of failing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    /** The logger's thread writes what is queued about once a second; this waits for it. */
    private static void waitForText(File file, String text) throws InterruptedException {
        waitFor(() -> {
            try {
                // Any read error counts as "not yet" and the poll tries again.
                return read(file).contains(text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    private File existingLogFile(String name) throws Exception {
        // Always placed in the app's own data folder, not in logDir(); the tests that use these
        // files expect the logger to scan this same folder.
        File file = new File(new File(app.getApplicationInfo().dataDir, "log"), name);
        file.getParentFile().mkdirs();
        // 64 zero bytes, which is already more than the 10-byte cap some tests set, so the file
        // counts as full.
        Files.write(file.toPath(), new byte[64]);
        return file;
    }

    @Test
    public void theAppStartsTheLoggerAndItWritesLinesWithinASecond() throws Exception {
        // Nothing here calls Logger.start; the test Application's onCreate is what starts the
        // logger.
        app.onCreate();

        Logger.e("Tag", "broken", new IllegalStateException("bad state"));
        waitForText(logFile(1), "IllegalStateException");

        String text = read(logFile(1));
        // (?s) lets the final .* run across the stack trace lines. The line is a millisecond
        // timestamp, then level letter and tag as "E/Tag", then the message, then the exception's
        // toString and its first "at" frame.
        assertTrue(text, text.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} E/Tag broken\n"
                + "java.lang.IllegalStateException: bad state\n\tat .*"));
    }

    @Test
    public void aFullFileRollsToTheNextNumberAndFromAnEmptyFolderOnlyTheNewestAreKept() throws Exception {
        // With a 10-byte cap every single line fills a file, so line i lands in file i. With at
        // most 3 files, after 6 lines only files 4, 5 and 6 should remain.
        LogConfig.FILE_MAX_SIZE = 10;
        LogConfig.FILE_MAX_NUMBER = 3;
        Logger.start(app, "test");

        for (int i = 1; i <= 6; i++) {
            Logger.i("Tag", "line " + i);
            // Waiting for line i to reach file i before queueing line i+1 stops several lines from
            // being written in one pass.
            waitForText(logFile(i), "line " + i);
        }
        Logger.stop();

        String[] names = logDir().list();
        // File.list gives no order; the zero-padded names sort by number once sorted.
        Arrays.sort(names);
        assertArrayEquals(new String[] {logFile(4).getName(), logFile(5).getName(), logFile(6).getName()}, names);
    }

    @Test
    public void pastTheNumberCapTheOldestFileGoes() throws Exception {
        LogConfig.FILE_MAX_SIZE = 10;
        // Ten full files already exist and the cap of 10 comes from tearDown's default. Writing
        // makes file 11, so file 001 must be deleted while 002 stays.
        for (int i = 1; i <= 10; i++) {
            existingLogFile(String.format("%s_%03d.log", today, i));
        }
        Logger.start(app, "test");

        Logger.i("Tag", "eleventh");
        waitForText(logFile(11), "eleventh");
        Logger.stop();

        assertFalse(logFile(1).exists());
        assertTrue(logFile(2).exists());
    }

    @Test
    public void expiredAndForeignFilesAreRemovedAtStart() throws Exception {
        // A log-style name whose date is long past, a name that is not a log at all, and today's
        // first file; only the last should survive start.
        File expired = existingLogFile("20000101_001.log");
        File foreign = existingLogFile("notes.txt");
        File current = existingLogFile(today + "_001.log");

        Logger.start(app, "test");

        assertFalse(expired.exists());
        assertFalse(foreign.exists());
        assertTrue(current.exists());
    }

    @Test
    public void belowTheLowestLevelNothingIsWritten() throws Exception {
        LogConfig.LOWEST_LEVEL = LogLevel.W;
        Logger.start(app, "test");

        Logger.i("Tag", "quiet");
        Logger.w("Tag", "loud");
        waitForText(logFile(1), "W/Tag loud");
        Logger.stop();

        assertFalse(read(logFile(1)).contains("quiet"));
    }

    @Test
    public void systemLoggerDumpsLogcatAndEmptiesIt() throws Exception {
        // The environment variable LOGCAT_BUFFER names the file whose contents the test expects
        // SystemLogger to dump and then empty.
        File buffer = new File(System.getenv("LOGCAT_BUFFER"));
        Files.write(buffer.toPath(), "12-12 10:00:00.000  100  100 I Tag: from logcat\n".getBytes("UTF-8"));
        // Switches the logger class used by start from ApplicationLogger to SystemLogger; tearDown
        // switches it back.
        LogConfig.CLASS_NAME = SystemLogger.class.getName();

        assertTrue(Logger.start(app, "test"));
        Logger.stop();

        // Read right after stop with no wait, so the dump must already be on disk once start and
        // stop return.
        assertTrue(read(logFile(1)).contains("I Tag: from logcat"));
        // "logcat -c" runs as its own process, not waited for.
        waitFor(() -> buffer.length() == 0);
    }
}

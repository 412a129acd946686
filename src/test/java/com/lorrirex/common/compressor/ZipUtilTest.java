/*
 * Exercises ZipUtil by zipping files and folders into a temporary folder and unzipping them again.
 * The tests check content, the archive comment, extraction filtered by a name part, entries that
 * point outside the target, and folder entries. Two tests write archives directly with
 * ZipOutputStream so they can hold hand-chosen entry names such as ../evil.log and a bare folder
 * entry. The byte-array pair zipBuffer and unZipBuffer gets a plain round trip.
 */
package com.lorrirex.common.compressor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(File file, String text) throws Exception {
        // Creates missing parent folders, so nested paths such as docs/deep/b.txt can be written
        // in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void filesAndFoldersComeBackTheSame() throws Exception {
        File src = tmp.newFolder("src");
        File readme = write(new File(src, "readme.txt"), "read me");
        File folder = new File(src, "docs");
        write(new File(folder, "a.log"), "first");
        write(new File(folder, "deep/b.txt"), "second");
        File zip = new File(tmp.getRoot(), "all.zip");

        // The folder itself is zipped, not its contents, so docs stays as the leading path part;
        // that is why the outputs are read under out/docs.
        ZipUtil.zipFiles(Arrays.asList(readme, folder), zip);
        File out = tmp.newFolder("out");
        ZipUtil.unZipFile(zip, out.getPath());

        assertEquals("read me", read(new File(out, "readme.txt")));
        assertEquals("first", read(new File(out, "docs/a.log")));
        assertEquals("second", read(new File(out, "docs/deep/b.txt")));
    }

    @Test
    public void commentAndUnzipByNamePart() throws Exception {
        File folder = tmp.newFolder("docs");
        write(new File(folder, "a.log"), "first");
        write(new File(folder, "b.txt"), "second");
        File zip = new File(tmp.getRoot(), "docs.zip");

        ZipUtil.zipFiles(Arrays.asList(folder), zip, "backup");
        // With the name part .log only a.log is extracted, so the returned list has one file and
        // b.txt never appears under logs.
        List<File> files = ZipUtil.unZipFile(zip, new File(tmp.getRoot(), "logs").getPath(), ".log");

        try (ZipFile zipFile = new ZipFile(zip)) {
            assertEquals("backup", zipFile.getComment());
        }
        assertEquals(1, files.size());
        assertEquals("first", read(files.get(0)));
        assertFalse(new File(tmp.getRoot(), "logs/docs/b.txt").exists());
    }

    @Test
    public void anEntryPointingOutsideTheTargetIsSkipped() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The ../ prefix would resolve to the temporary root, one level above the target. The
            // assertion on evil.log checks that nothing was written there.
            out.putNextEntry(new ZipEntry("../evil.log"));
            out.write("evil".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("good.log"));
            out.write("good".getBytes("UTF-8"));
        }
        File target = new File(tmp.getRoot(), "target");

        ZipUtil.unZipFile(zip, target.getPath());
        // Both entries end in .log, yet the filtered result has one file, so the filtered
        // extraction also skips the entry that points outside.
        List<File> byName = ZipUtil.unZipFile(zip, new File(tmp.getRoot(), "target2").getPath(), ".log");

        assertFalse(new File(tmp.getRoot(), "evil.log").exists());
        assertEquals("good", read(new File(target, "good.log")));
        assertEquals(1, byName.size());
    }

    @Test
    public void aFolderEntryBecomesAFolder() throws Exception {
        File zip = new File(tmp.getRoot(), "folders.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A name ending in / marks a folder entry, which carries no data.
            out.putNextEntry(new ZipEntry("docs/"));
            out.putNextEntry(new ZipEntry("docs/a.txt"));
            out.write("inside".getBytes("UTF-8"));
        }
        File all = new File(tmp.getRoot(), "all");

        ZipUtil.unZipFile(zip, all.getPath());
        // Filtering by docs matches both the folder entry and the file, yet only one file comes
        // back, so folder entries are not returned as files.
        List<File> byName = ZipUtil.unZipFile(zip, new File(tmp.getRoot(), "byName").getPath(), "docs");

        assertEquals("inside", read(new File(all, "docs/a.txt")));
        assertEquals(1, byName.size());
        assertEquals("inside", read(byName.get(0)));
    }

    @Test
    public void buffersRoundTrip() throws Exception {
        byte[] data = "some text, some text, some text".getBytes("UTF-8");
        assertArrayEquals(data, ZipUtil.unZipBuffer(ZipUtil.zipBuffer(data)));
    }
}

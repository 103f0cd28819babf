/*
 * Sends folders through ZipManager.zipFiles and back through unZipFile, all inside a temporary
 * folder. The cases are plain text files, a file with a Chinese name, and a hand-built zip whose
 * first entry name climbs out of the destination. write and read both use UTF-8, so non-ASCII
 * content compares exactly.
 */
package com.sp.ispeecher.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void zipsAFolderAndUnzipsItBack() throws Exception {
        File src = tmp.newFolder("notes");
        write(src, "a.txt", "first note");
        write(src, "b.txt", "第二条");
        File zip = new File(tmp.getRoot(), "notes.zip");
        File out = tmp.newFolder("out");

        // Entries are stored relative to the source folder: getEntriesNames below expects a.txt
        // and b.txt with no notes/ prefix.
        ZipManager.zipFiles(src.getPath(), zip.getPath());
        // The destination is passed with a trailing separator; unZipFile returns one name per
        // extracted file, two here.
        List<String> files = ZipManager.unZipFile(zip.getPath(), out.getPath() + "/");

        assertEquals(2, files.size());
        assertEquals("first note", read(new File(out, "a.txt")));
        assertEquals("第二条", read(new File(out, "b.txt")));
        // The order of the entries is not relied on; sorted puts the names in natural order first.
        assertEquals(Arrays.asList("a.txt", "b.txt"), sorted(ZipManager.getEntriesNames(zip)));
    }

    @Test
    public void aFileWithAChineseNameComesBackUnderItsName() throws Exception {
        File src = tmp.newFolder("cn");
        write(src, "笔记.txt", "内容");
        File zip = new File(tmp.getRoot(), "cn.zip");
        File out = tmp.newFolder("cnout");

        ZipManager.zipFiles(src.getPath(), zip.getPath());
        ZipManager.unZipFile(zip.getPath(), out.getPath() + "/");

        // The file is looked up by its Chinese name, so the name has to come through zipping and
        // unzipping unchanged.
        assertEquals("内容", read(new File(out, "笔记.txt")));
    }

    @Test
    public void unzipKeepsEntriesInsideTheDestination() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry that climbs two levels: from tmp/dest it would resolve to escape
            // beside the temporary root, the place the test checks afterwards.
            z.putNextEntry(new ZipEntry("../../escape/"));
            z.closeEntry();
            z.putNextEntry(new ZipEntry("ok.txt"));
            z.write("kept".getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        File out = tmp.newFolder("dest");

        List<String> files = ZipManager.unZipFile(zip.getPath(), out.getPath() + "/");

        // Only ok.txt counts as extracted: the climbing entry is expected to yield no file and no
        // folder outside the destination.
        assertEquals(1, files.size());
        assertEquals("kept", read(new File(out, "ok.txt")));
        assertFalse(new File(tmp.getRoot().getParentFile(), "escape").exists());
        assertTrue(new File(out, "ok.txt").isFile());
    }

    private static List<String> sorted(List<String> names) {
        // Sorts in place in the elements' natural order (a null comparator) and returns the same
        // list.
        names.sort(null);
        return names;
    }
}

package com.ixnora.ttsnote.views.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTrimHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aTextFileTrimmedToLinesTwoToThreeHoldsThoseLines() throws Exception {
        File source = tmp.newFile("poem.txt");
        Files.write(source.toPath(), "床前明月光\n疑是地上霜\n举头望明月\n低头思故乡\n".getBytes(StandardCharsets.UTF_8));
        File target = new File(tmp.getRoot(), "out/poem-2-3.txt");

        // Line numbers count from 1 and both ends are included.
        assertTrue(FileTrimHelper.trimTextByLines(source, target, 2, 3));

        assertEquals("疑是地上霜" + System.lineSeparator() + "举头望明月",
                new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }
}

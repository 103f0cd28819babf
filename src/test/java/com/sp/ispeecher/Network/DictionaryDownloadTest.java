/*
 * Runs a dictionary download end to end against a local DictionaryServer. serverRoot packs a small
 * generated StarDict dictionary into the zip the server serves, and the settings are pointed at
 * that server. NetManager then lists the dictionaries and downloads cet6 while the main looper is
 * pumped, reporting statuses through its callback. The test unpacks the zip itself, refreshes the
 * list and looks a word up in the parsed dictionary.
 */
package com.sp.ispeecher.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sp.ispeecher.DataStore;
import com.sp.ispeecher.Dictionary.Stardict;
import com.sp.ispeecher.Dictionary.StardictManager;
import com.sp.ispeecher.Tools.FileBrowse;
import com.sp.ispeecher.Tools.ZipManager;
import com.sp.ispeecher.WordsTestData;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dictserver.DictionaryServer;

/** Downloading a dictionary from the dictionary server the settings point at. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryDownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DictionaryServer server;

    /**
     * server stays null if a test fails before creating it, hence the check.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The server's iSpirit/data/stardict/name.zip: the folder name/ with the dictionary in it. */
    private File serverRoot(String name) throws Exception {
        // The dictionary is written to its own folder first, so listFiles returns only name.ifo,
        // name.idx and name.dict when they are copied into the zip.
        File files = tmp.newFolder("files");
        WordsTestData.writeDictionary(files, name, "river", "n. 河", "stone", "n. 石头", "tree", "n. 树");
        File root = tmp.newFolder("server");
        File zip = new File(root, "iSpirit/data/stardict/" + name + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry name/ comes first and each file is placed under it, so unpacking
            // yields a name folder that holds the dictionary.
            out.putNextEntry(new ZipEntry(name + "/"));
            for (File f : files.listFiles()) {
                out.putNextEntry(new ZipEntry(name + "/" + f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
        return root;
    }

    @Test
    public void aDictionaryFromTheServerIsDownloadedAndUnpacked() throws Exception {
        WordsTestData.appStarted();
        Context app = RuntimeEnvironment.getApplication();
        server = new DictionaryServer(serverRoot("cet6"));
        DataStore settings = new DataStore(app);
        settings.SetNetAddr(server.getAddress());

        List<Integer> statuses = new ArrayList<>();
        // The callback ignores progress and keeps each status it receives, in arrival order, for
        // the COMPLETE check below.
        NetManager net = new NetManager(app, (progress, status) -> statuses.add(status), settings);
        List<WebTask> tasks = NetManager.GetList();
        // The word sounds come from the configured server too.
        assertEquals("http://" + server.getAddress() + "/audio_16k/en/S/stone.mp3", NetManager.GetAudioUrl("stone", "en"));
        // tasks is the static list that NetManager.GetList returned, so clearing it empties that
        // list before InitArray and GetStardicts run with it.
        tasks.clear();
        net.InitArray(app, settings);
        StardictManager dictionaries = new StardictManager(app, settings);
        dictionaries.GetStardicts(tasks);
        // If several entries had sFile cet6, the last one would win; cet6 stays -1 when none
        // matches, which the assertion below rejects.
        int cet6 = -1;
        for (int i = 0; i < tasks.size(); i++) {
            if ("cet6".equals(tasks.get(i).sFile)) {
                cet6 = i;
            }
        }
        // Testing cet6 > 0 rather than >= 0 also requires some entry ahead of cet6; bExist is
        // false because nothing has been unpacked yet.
        assertTrue(cet6 > 0 && !tasks.get(cet6).bExist);

        net.GetStardict(cet6);
        // The download is stored at SD_PATH plus the bare name, with no .zip suffix.
        File zip = new File(FileBrowse.SD_PATH + "cet6");
        // idleUntil pumps the main looper in 20 ms steps for at most ten seconds, stopping early
        // once COMPLETE has arrived and the file exists; the next assertion prints the statuses if
        // COMPLETE never came.
        WordsTestData.idleUntil(() -> statuses.contains(NetManager.COMPLETE) && zip.isFile());
        assertTrue(statuses.toString(), statuses.contains(NetManager.COMPLETE));
        // What the download list does on completion: unpack into the dictionary folder.
        ZipManager.unZipFile(zip.getPath(), FileBrowse.STARDICT_PATH);
        net.DownloadComplete();

        // After unpacking and DownloadComplete, UpdateStardicts is expected to mark the same index
        // as present.
        dictionaries.UpdateStardicts(tasks);
        assertTrue(tasks.get(cet6).bExist);
        // The translation of stone is the one serverRoot wrote, which shows the unpacked files
        // parse as a dictionary.
        new Stardict(app).ParseDict("cet6");
        assertEquals("n. 石头", Stardict.GetWord(Stardict.GetNearest("stone")).mTrans);
    }
}

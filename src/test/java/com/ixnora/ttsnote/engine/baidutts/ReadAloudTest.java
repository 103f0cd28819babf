package com.ixnora.ttsnote.engine.baidutts;

import com.ixnora.ttsnote.engine.mp3.Mp3Samples;
import com.ixnora.ttsnote.Views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.ListAdapter;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.engine.SentenceList;
import com.ixnora.ttsnote.engine.mp3.Mp3Manager;
import com.ixnora.ttsnote.engine.tts.TtsCallback;
import com.ixnora.ttsnote.engine.web.ad.SplashActivity;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.views.WechatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


/**
 * Reading notes aloud from the notes list of the main screen. The Baidu SDK stand-in synthesizes
 * 0.25 s of 16 kHz PCM per character; the PCM player writes it to an AudioTrack and cached
 * sentences go to a MediaPlayer (both Robolectric shadows, watched here).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    private static final int SAMPLES_PER_CHAR = 4000;
    /** Each test reads its own note, so no test finds another's sentences in the cache. */
    private static int sNotes = 0;

    /** The tts_play states the main screen broadcasts when reading stops (21: go on). */
    private final List<Integer> states = new ArrayList<>();
    private boolean exported;
    private WechatActivity main;
    private Note note;
    private int row;
    private ListView notes;
    private BroadcastReceiver receiver;

    @Before
    public void startMainScreenWithANote() throws Exception {
        keepOffTheNetwork();
        Context app = RuntimeEnvironment.getApplication();
        // A device with shared storage, and "all files access" granted to the app.
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main = Robolectric.buildActivity(WechatActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // The main screen wires the reading engine on its "load data thread".
        for (int i = 0; i < 300 && (notes == null || notes.getCount() < 3 || loading()); i++) {
            pump(20);
            notes = Views.shownList(main.findViewById(R.id.vp_content));
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                if ("tts_play".equals(i.getAction()) && i.hasExtra("tts_play_state")) {
                    states.add(i.getIntExtra("tts_play_state", -1));
                } else if ("tts_export".equals(i.getAction())) {
                    exported = true;
                }
            }
        };
        IntentFilter filter = new IntentFilter("tts_play");
        filter.addAction("tts_export");
        app.registerReceiver(receiver, filter);

        // The app keeps its state for the process: credits spent by an earlier test come back.
        int balance = PrefsHelper.getInstance().GetTotalString();
        if (balance < 2000) {
            PrefsHelper.getInstance().IncreaseTotal(2000 - balance);
        }
        // A new note of three sentences, one a line.
        sNotes++;
        String title = "Title " + sNotes;
        DbHelper.updateNote(new Note(title, "one two " + sNotes + "\nthree four " + sNotes + "\nfive six " + sNotes), true);
        app.sendBroadcast(new Intent("tts_action_notes_sync").setPackage(app.getPackageName()));
        pump(20);
        // Tapping the note's row highlights it: the play button reads the highlighted note.
        row = 0;
        while (!title.equals(((Note) notes.getItemAtPosition(row)).getTitle())) {
            row++;
        }
        if (((ListAdapter) notes.getAdapter()).getHighlight() != row) {
            notes.setSelection(row);
            pump(20);
            notes.performItemClick(notes.getChildAt(row - notes.getFirstVisiblePosition()), row, row);
        }
        note = (Note) notes.getItemAtPosition(row);
    }

    @After
    public void stopReading() {
        LongTextTts.getInstance().Stop(22);
        LongTextTts.getInstance().SetPlayState(12);
        RuntimeEnvironment.getApplication().unregisterReceiver(receiver);
        pump(100);
    }

    @Test
    public void readsTheNoteSentenceBySentenceThenEnds() throws Exception {
        List<Integer> reported = sentencesReported();
        int[] pieces = {0};
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pieces[0]++);

        playButton(R.string.play_all).performClick();
        // The title is read first, then the text; each ends with state 21 (go on).
        waitForStates(2);

        // Each sentence is reported for highlighting as it is read; the end goes back to the first.
        assertEquals(List.of(0, 1, 2, 0), reported);
        assertEquals(List.of(21, 21), states);
        assertTrue(pieces[0] > 0);
    }

    @Test
    public void playSelectedReadsTheSelection() {
        // Another row is pressed long, then the note's row is tapped: the selection is both, and
        // the tapped row is read first.
        int other = row == 0 ? 1 : 0;
        notes.setSelection(other);
        pump(20);
        notes.getOnItemLongClickListener().onItemLongClick(notes, notes.getChildAt(other - notes.getFirstVisiblePosition()), other, other);
        notes.setSelection(row);
        pump(20);
        notes.performItemClick(notes.getChildAt(row - notes.getFirstVisiblePosition()), row, row);
        pump(20);

        playButton(R.string.play_some).performClick();
        waitForStates(1);

        assertEquals(List.of(21), states);
    }

    @Test
    public void readingOnceEndsAfterTheNote() {
        String order = PrefsHelper.getInstance().GetPlaysort();
        PrefsHelper.getInstance().SetPlaysort("0");
        try {
            playButton(R.string.play_all).performClick();
            waitForStates(1);
            for (int i = 0; i < 500 && LongTextTts.getInstance().isPlaying(); i++) {
                pump(20);
            }

            assertFalse(LongTextTts.getInstance().isPlaying());
            assertNotNull(playButton(R.string.play_all));
        } finally {
            PrefsHelper.getInstance().SetPlaysort(order);
        }
    }

    @Test
    public void aCallComingInStopsReading() {
        int[] pieces = {0};
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pieces[0]++);
        playButton(R.string.play_all).performClick();
        for (int i = 0; i < 500 && pieces[0] == 0; i++) {
            pump(20);
        }
        assertTrue(LongTextTts.getInstance().isPlaying());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        pump(20);
        int heard = pieces[0];
        for (int i = 0; i < 100; i++) {
            pump(20);
        }

        assertFalse(LongTextTts.getInstance().isPlaying());
        assertEquals(heard, pieces[0]);
    }

    @Test
    public void secondReadingTakesTheSentencesFromTheCache() {
        int[] synthesized = {0};
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> synthesized[0]++);
        List<Integer> cached = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            cached.add(note.getHighlight());
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });

        playButton(R.string.play_all).performClick();
        waitForStates(2);
        int firstPieces = synthesized[0];
        int balance = PrefsHelper.getInstance().GetTotalString();
        assertEquals(List.of(), cached);

        // The default play order repeats the note: title and text again, now from the MP3 cache.
        waitForStates(4);

        assertEquals(List.of(0, 0, 1, 2), cached);
        assertEquals(firstPieces, synthesized[0]);
        assertEquals(balance, PrefsHelper.getInstance().GetTotalString());
    }

    @Test
    public void aCachedSentenceThatCannotBePlayedIsSkipped() {
        List<Integer> cached = new ArrayList<>();
        // The first cached sentence (the title) will not load into the MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            cached.add(note.getHighlight());
            return cached.size() == 1 ? null : new ShadowMediaPlayer.MediaInfo(100, 0);
        });

        playButton(R.string.play_all).performClick();
        // The second pass comes from the cache; it goes on past the title that failed.
        waitForStates(4);

        assertEquals(List.of(0, 0, 1, 2), cached);
    }

    @Test
    public void bracketsInANoteDoNotCutItsParagraphs() {
        SentenceList text = new SentenceList("第一段有注释[1]和更多文字\n第二段");

        assertEquals("第一段有注释[1]和更多文字\n第二段\n", text.getTxtContent());
    }

    @Test
    public void exportMergesTheSentencesIntoOneFile() throws Exception {
        LongTextTts tts = LongTextTts.getInstance();
        // Nothing in the app starts an export yet: the engine is started in export mode on the
        // note's text, and the sentence files it lists are merged as the export end allows.
        assertTrue(tts.start(main, note.getContent(), 0, row, true));
        for (int i = 0; i < 500 && !exported; i++) {
            pump(20);
        }
        assertTrue(exported);
        assertEquals(3, tts.GetExportList().size());

        String[] merged = {null};
        new Mp3Manager().concatAudio(note.getTitle(), tts.GetExportList(), new Mp3Manager.Callback() {
            @Override
            public void OnResult(int errorCode, String filePath) {
                merged[0] = errorCode == 0 ? filePath : "";
            }

            @Override
            public void OnProgress(int position, int duration) {
            }
        });
        for (int i = 0; i < 500 && merged[0] == null; i++) {
            pump(20);
        }

        assertNotNull(merged[0]);
        // The three sentences' characters; encoding and re-encoding add a few frames per file.
        int samples = Mp3Samples.count(new File(merged[0]));
        int expected = note.getContent().replace("\n", "").length() * SAMPLES_PER_CHAR;
        assertTrue("samples " + samples, samples >= expected && samples < expected + 3 * 6 * 576);
    }

    @Test
    public void aLineOfOnlySymbolsIsPassedOver() {
        LongTextTts tts = LongTextTts.getInstance();
        assertTrue(tts.start(main, "one two\n***\nfive six", 0, row, true));
        for (int i = 0; i < 500 && !exported; i++) {
            pump(20);
        }
        assertEquals(2, tts.GetExportList().size());
    }

    @Test
    public void readingWithNoCreditsLeftStops() {
        PrefsHelper.getInstance().Consume(PrefsHelper.getInstance().GetTotalString());
        int[] synthesized = {0};
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> synthesized[0]++);

        playButton(R.string.play_all).performClick();
        waitForStates(1);

        assertEquals(List.of(27), states);
        assertTrue(ShadowToast.showedToast("剩余水滴不足,请点击广告获取水滴"));
        assertEquals(0, synthesized[0]);
        // The title button offers to play again.
        assertNotNull(playButton(R.string.play_all));
    }

    /** The sentences the engine reports to the main screen for highlighting, in order. */
    private static List<Integer> sentencesReported() throws Exception {
        List<Integer> reported = new CopyOnWriteArrayList<>();
        Field field = LongTextTts.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        TtsCallback screen = (TtsCallback) field.get(LongTextTts.getInstance());
        field.set(LongTextTts.getInstance(), Proxy.newProxyInstance(TtsCallback.class.getClassLoader(),
                new Class<?>[] {TtsCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onTtsSentence")) {
                        reported.add((Integer) args[1]);
                    }
                    return method.invoke(screen, args);
                }));
        return reported;
    }

    private void waitForStates(int count) {
        for (int i = 0; i < 1000 && states.size() < count; i++) {
            pump(20);
        }
    }

    private TextView playButton(int text) {
        return findText(main.getWindow().getDecorView(), main.getString(text));
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean loading() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("load data thread")) {
                return true;
            }
        }
        return false;
    }

    private static void pump(int ms) {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The app checks the clock against a web server before synthesizing: no host is reached. */
    private static void keepOffTheNetwork() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> protocol.startsWith("http") ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    throw new IOException("no network in tests: " + u);
                }
            } : null);
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM
        }
    }
}

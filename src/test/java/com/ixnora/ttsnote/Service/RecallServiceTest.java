/*
 * Tests for the recall service, run under Robolectric, plus one test for the recall log database.
 * The first test starts the app's test data and binds the service through its IRecallService stub.
 * It adds three favourites, saves, and moves the stored recall date back one day so that a reload
 * makes them due. It then answers one word right on the recall curve and reads the saved recall
 * file back. The second test checks that reading the log does not shrink it.
 */
package com.ixnora.ttsnote.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sp.ispeecher.DBHelper;
import com.sp.ispeecher.DataStore;
import com.sp.ispeecher.Dictionary.WordsReader;
import com.sp.ispeecher.Dictionary.XmlManager;
import com.sp.ispeecher.IRecallService;
import com.sp.ispeecher.RecallCurve;
import com.sp.ispeecher.ServiceData;
import com.sp.ispeecher.Static.Word;
import com.sp.ispeecher.Tools.FileBrowse;
import com.sp.ispeecher.Tools.JTools;
import com.sp.ispeecher.WordsTestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Recall practice: the recall service keeps the favourites on the spaced-repetition curve. */
@RunWith(RobolectricTestRunner.class)
public class RecallServiceTest {

    /**
     * Polls through WordsTestData.idleUntil until GetAllData returns data whose recall curve is
     * set, then returns that last read. The one-element array lets the lambda hand its result out.
     */
    private static ServiceData loaded(IRecallService service) throws Exception {
        ServiceData[] data = new ServiceData[1];
        WordsTestData.idleUntil(() -> {
            try {
                data[0] = service.GetAllData();
            } catch (Exception e) {
                // A failing service call is rethrown as an AssertionError, so the test fails
                // instead of polling on.
                throw new AssertionError(e);
            }
            return data[0] != null && data[0].mRecallCurve != null;
        });
        return data[0];
    }

    @Test
    public void wordsDueTodayAreProposedAndARightAnswerMovesOne() throws Exception {
        WordsTestData.appStarted();
        RecallService created = Robolectric.buildService(RecallService.class).create().get();
        // The binder from onBind is wrapped by IRecallService.Stub.asInterface, so the test calls
        // the service through its interface.
        IRecallService service = IRecallService.Stub.asInterface(created.onBind(new Intent()));
        // Waits for the first load before InsertFavor, so the favourites are added to a loaded
        // service.
        loaded(service);
        List<String> favourites = Arrays.asList("apple", "cat", "dog");
        for (String w : favourites) {
            service.InsertFavor(w, "", "trans of " + w);
        }
        service.UnLoadStarDict(); // saves the recall list and the favourites

        // The next day the service loads again and makes the day's words due.
        DataStore settings = new DataStore(RuntimeEnvironment.getApplication());
        // Storing yesterday as the recall date makes ReloadData treat today as a new recall day.
        // The wait below ends once the service has written today's date back.
        settings.SetNewRecallDate(JTools.GetCurrentDay() - 1);
        service.ReloadData();
        WordsTestData.idleUntil(() -> settings.GetNewRecallDate() == JTools.GetCurrentDay());
        RecallCurve curve = service.GetAllData().mRecallCurve;
        // All three favourites are due, so the vernier starts at 3. One right answer takes it to 2
        // and adds one to the stored correct count.
        assertEquals(3, curve.GetVernier());

        Word due = curve.GetWord();
        assertNotNull(due);
        assertTrue(favourites.contains(due.mWord));
        curve.UpdateWord(true);
        assertEquals(2, curve.GetVernier());
        assertEquals(1, settings.GetRecallCorrect());

        // Known better, the word leaves the due words at the end of the list for its start.
        service.UnLoadStarDict();
        // Reads the recall XML that UnLoadStarDict saved. The answered word must come first, with
        // difficulty 3.
        WordsReader recall = new WordsReader(RuntimeEnvironment.getApplication());
        recall.OpenFile(XmlManager.XML_RECALL, FileBrowse.RECALL_PATH);
        assertEquals(due.mWord, recall.GetWord(0).mWord);
        assertEquals(3, recall.GetWord(0).mDifficulty);
    }

    @Test
    public void readingTheLogAgainDoesNotDeleteRowsBelowTheLimit() {
        // A database of its own name keeps these rows apart from the app's recall log.
        DBHelper log = new DBHelper(RuntimeEnvironment.getApplication(), "RecallLogTest");
        // Adds 31 rows and reads them twice, then adds one more. All 32 must still be there, so
        // neither read may delete rows.
        for (int i = 0; i < 31; i++) {
            log.AddRecord("day" + i, i, 0);
        }
        log.getNoteList();
        log.getNoteList();
        log.AddRecord("day31", 31, 0);

        assertEquals(32, log.getNoteList().size());
    }
}

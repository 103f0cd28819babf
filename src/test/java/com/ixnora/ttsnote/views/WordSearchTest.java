package com.ixnora.ttsnote.views;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.Service.RecallService;
import com.ixnora.ttsnote.models.Note;
import com.sp.ispeecher.Tools.FileBrowse;
import com.sp.ispeecher.WordsTestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Looking words up in the dictionary: the start-up data load reads the StarDict dictionary of the
 * dictionary folder, and the words search screen the words list opens finds them.
 */
@RunWith(RobolectricTestRunner.class)
public class WordSearchTest {

    private SearchUserActivity search;

    @Before
    public void loadDictionary() throws Exception {
        WordsTestData.appStarted();
        WordsTestData.writeDictionary(new File(FileBrowse.STARDICT_PATH, "stardict"), "stardict",
                "apple", "n. 苹果", "cat", "n. 猫", "dog", "n. 狗");
        // What the start-up thread does once the storage is set.
        new RecallService().GetAllData();
        search = Robolectric.buildActivity(SearchUserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchUserActivity.class)
                        .putExtra("search_type", 1)).setup().get();
    }

    private Note firstResultFor(String query) {
        ((EditText) search.findViewById(R.id.title_search)).setText(query);
        return (Note) ((ListView) search.findViewById(R.id.list)).getItemAtPosition(0);
    }

    @Test
    public void aWordOfTheDictionaryIsFoundWithItsTranslation() {
        Note found = firstResultFor("cat");
        assertEquals("cat", found.getTitle());
        assertEquals("n. 猫", found.getContent());
    }

    @Test
    public void anUnknownWordIsNotFound() {
        assertEquals(search.getString(R.string.search_no_result), firstResultFor("cow").getTitle());
    }
}

/*
 * Drives one WordsReader over the favourites XML file through adding words, looking them up, both
 * sort orders, a deletion and a save, then checks that a second reader opened on the same path
 * sees the result. A second test passes dates straight to a reader that has no file open. The
 * helpers build Word values and flatten a reader's entries, in its current order, into one
 * space-separated string.
 */
package com.sp.ispeecher.Dictionary;

import static org.junit.Assert.assertEquals;

import com.sp.ispeecher.Static.Word;
import com.sp.ispeecher.Tools.FileBrowse;
import com.sp.ispeecher.WordsTestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The favourite words list, an XML document at the favourites path. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesListTest {

    /**
     * Sets only the three fields the assertions read back after reopening.
     */
    private static Word word(String w, String trans, int date) {
        Word word = new Word();
        word.mWord = w;
        word.mTrans = trans;
        word.mDate = date;
        return word;
    }

    /**
     * Walks indices 0 to GetCount()-1, so the string follows whichever sort the reader was last
     * given; trim drops the trailing space, and an empty reader gives an empty string.
     */
    private static String words(WordsReader reader) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < reader.GetCount(); i++) {
            s.append(reader.GetWord(i).mWord).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void itemsAreAddedFoundSortedDeletedAndKeptAcrossASave() throws Exception {
        // Runs before the reader opens its file, so the favourites are written under the test's
        // storage paths rather than the working folder.
        WordsTestData.appStarted();
        WordsReader favourites = new WordsReader(RuntimeEnvironment.getApplication());
        favourites.OpenFile(XmlManager.XML_FAVOR, FileBrowse.FAVOR_PATH);
        favourites.AddItem(word("pear", "梨", 20240103));
        favourites.AddItem(word("Apple", "苹果", 20240102));
        favourites.AddItem(word("melon", "瓜", 20240101));

        // Index 1 is Apple's place in insertion order (pear, Apple, melon), since no sort has been
        // set yet.
        assertEquals(1, favourites.CheckExist("Apple"));
        favourites.SetSortType(WordsReader.WORD);
        assertEquals("Apple melon pear", words(favourites));
        favourites.SetSortType(WordsReader.DATE);
        // The date sort is ascending: melon 20240101, Apple 20240102, pear 20240103.
        assertEquals("melon Apple pear", words(favourites));
        // CheckExist returns the index under the current date sort, so melon at index 0 is the
        // entry deleted; the -1 afterwards means not found.
        favourites.DeleteItem(favourites.CheckExist("melon"));
        assertEquals(-1, favourites.CheckExist("melon"));
        favourites.Save();

        WordsReader reopened = new WordsReader(RuntimeEnvironment.getApplication());
        reopened.OpenFile(XmlManager.XML_FAVOR, FileBrowse.FAVOR_PATH);
        // Apple before pear matches the date order left after melon was deleted, not the insertion
        // order pear, Apple; the translation and the date also come back after reopening.
        assertEquals("Apple pear", words(reopened));
        assertEquals("苹果", reopened.GetWord(0).mTrans);
        assertEquals(20240102, reopened.GetWord(0).mDate);
    }

    @Test
    public void removingOneFavouriteTakesOneOffItsDate() {
        WordsReader favourites = new WordsReader(RuntimeEnvironment.getApplication());
        // No file is opened here. 20240101 is counted three times and 20240102 once, then one
        // 20240101 is taken off; DateStatistics is called before GetDateGroups is read.
        favourites.UpdateDates(20240101);
        favourites.UpdateDates(20240101);
        favourites.UpdateDates(20240102);
        favourites.UpdateDates(20240101);
        favourites.RemoveDates(20240101);
        favourites.DateStatistics();
        assertEquals("[1, 1, 1]", java.util.Arrays.toString(favourites.GetDateGroups()));
    }
}

/*
 * Runs a live search screen: each change to the title bar's text calls search, which reads the
 * source chosen by mSearchType, gathers matching items as Note rows and hands them to
 * CommonListGroup to draw. Taps come back through the list callback to openResult. Long presses
 * and title buttons are left to the list group. mQuery keeps the last typed text, so
 * onActivityResult can rerun the same search after a detail screen changes the data. It then
 * passes that screen's result code on to its own caller.
 */
package com.ixnora.ttsnote.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import com.ixnora.ttsnote.NoteDetailActivity;
import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.CommonListGroup;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.web.Stock;
import com.ixnora.ttsnote.engine.web.StockManager;
import com.ixnora.ttsnote.models.Note;
import com.sp.ispeecher.Dictionary.Stardict;
import com.sp.ispeecher.Static.Word;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Searches one kind of item as the query is typed into the title bar: notes (search_type 0),
 * words (1: the word book, then the loaded dictionary), stocks (7), functions (2), records (3) or
 * recognized pictures (4). The results show in a CommonListGroup in search mode, in the rows of
 * that list mode.
 * <p>
 * Tapping a note opens it for editing; tapping a word adds it to the word book, or opens it when
 * the book holds it; tapping a stock adds it to the chosen stocks. Long press selects notes (to
 * delete) or words (to add). The result tells the list what to reload: 5 notes, 1 words, 4
 * stocks.
 */
public class SearchUserActivity extends BaseActivity {

    /**
     * filter, searchWords and searchStocks each stop at this size. Because they share one results
     * list, the word book and dictionary matches together also stay within 100.
     */
    private static final int MAX_RESULTS = 100;

    private CommonListGroup mListGroup;
    /**
     * Read once from the intent, and 0 (notes) is the default. A type outside 0, 1, 2, 3, 4 and 7
     * gets the notes hint, but search finds nothing for it.
     */
    private int mSearchType;
    /**
     * This starts empty, so a child result before any typing reruns search on "" and shows the
     * enter-query message.
     */
    private String mQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user);
        mSearchType = getIntent().getIntExtra("search_type", 0);

        mCommonTitle = new CommonTitle(this);
        mCommonTitle.SetOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on the search field itself are ignored; every other title button goes to
                // the list group.
                if (v.getId() != R.id.title_search) {
                    mListGroup.OnTitleButtonClick(v.getId());
                }
            }
        });
        mCommonTitle.InitViews(findViewById(R.id.cl_title));
        mCommonTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit runs a full search at once on the main thread, reloading the chosen
                // table each time.
                search(s.toString());
            }
        });

        mListGroup = new CommonListGroup();
        mListGroup.onCreate(this, mSearchType, mCommonTitle);
        mListGroup.setSearchMode(true);
        mListGroup.SetTitleHint(getString(hintOf(mSearchType)));
        // No normal title buttons are shown. Only notes and words keep a multi-select mode, each
        // with its own pair of buttons; the other types turn multi mode off.
        mListGroup.SetTitleButtons(new int[]{}, 0, false);
        if (mSearchType == 0) {
            mListGroup.SetMultiTitleButtons(new int[]{101, 103}, 2, false);
        } else if (mSearchType == 1) {
            mListGroup.SetMultiTitleButtons(new int[]{101, 104}, 2, false);
        } else {
            mListGroup.EnableMultimode(false);
        }
        mListGroup.setListCallback(new CommonListGroup.listCallback() {
            @Override
            public void SelectFile(String sPath) {
            }

            @Override
            public ArrayList<Note> updateData(Note note) {
                // The list starts empty; results come from search.
                return null;
            }

            @Override
            public boolean onBackPress() {
                // In multi mode this returns false and leaves the back press to the list group.
                // Otherwise it closes the screen and reports the press handled.
                if (mListGroup.isMultiMode()) {
                    return false;
                }
                finish();
                return true;
            }

            @Override
            public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getNote gives the Note behind the tapped row, and openResult's boolean says
                // whether the tap was handled here.
                return openResult(mListGroup.getNote(position), position);
            }

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves long presses to the list group, which does the selecting.
                return false;
            }

            @Override
            public boolean ClickTitleButton(int id) {
                return false;
            }
        });
        // The layout must declare the list as a MyListView, or this cast throws a
        // ClassCastException.
        mListGroup.onCreateView((MyListView) findViewById(R.id.list), savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The list group gets the first chance at a back press; the default back behavior runs
        // only when it returns false.
        if (!mListGroup.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        mListGroup.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 6 and 3 match the note and word detail screens that openResult starts.
        // When that screen reports a change (5 or 1), the same code is passed up and the last
        // query reruns so the list shows the change. Any other result is ignored.
        if (requestCode == 6 && resultCode == 5) {
            setResult(5);
            search(mQuery);
        } else if (requestCode == 3 && resultCode == 1) {
            setResult(1);
            search(mQuery);
        }
    }

    /**
     * Any type not listed here, including 0, gets the notes hint.
     */
    private static int hintOf(int searchType) {
        switch (searchType) {
            case 1:
                return R.string.search_hint_words;
            case 2:
                return R.string.search_hint_functions;
            case 3:
                return R.string.search_hint_records;
            case 4:
                return R.string.search_hint_pictures;
            case 7:
                return R.string.search_hint_stocks;
            default:
                return R.string.search_hint_notes;
        }
    }

    private void search(String query) {
        mQuery = query;
        // Matching ignores case: the key is trimmed and lowercased with Locale.ROOT, and matches
        // lowercases the text the same way, so " App " finds "Pineapple". Locale.ROOT avoids
        // locale case rules such as the Turkish dotless i.
        String key = query.trim().toLowerCase(Locale.ROOT);
        // A query of only spaces clears the list and shows a prompt instead of matching
        // everything.
        if (key.length() == 0) {
            mListGroup.EmptyList(getString(R.string.search_enter_query));
            return;
        }
        ArrayList<Note> results = new ArrayList<>();
        if (mSearchType == 0) {
            filter(DbHelper.getNotes(DbHelper.getInstance().getDatabase(), "", false), key, results);
        } else if (mSearchType == 1) {
            searchWords(key, results);
        } else if (mSearchType == 7) {
            searchStocks(key, results);
        } else if (mSearchType == 2) {
            filter(DbHelper.getFunctions(), key, results);
        } else if (mSearchType == 3) {
            filter(DbHelper.getRecords(), key, results);
        } else if (mSearchType == 4) {
            filter(DbHelper.getRecognizes(), key, results);
        }
        // An empty result shows a message rather than a blank list.
        if (results.isEmpty()) {
            mListGroup.EmptyList(getString(R.string.search_no_result));
        } else {
            mListGroup.UpdateList(results);
        }
    }

    private static boolean matches(String text, String key) {
        // A null title or content never matches.
        return text != null && text.toLowerCase(Locale.ROOT).contains(key);
    }

    /** Items whose title or content holds the key. */
    private static void filter(ArrayList<Note> items, String key, ArrayList<Note> results) {
        for (Note item : items) {
            // The cap is checked before each match, and it counts rows already added by an earlier
            // call.
            if (results.size() >= MAX_RESULTS) {
                break;
            }
            if (matches(item.getTitle(), key) || matches(item.getContent(), key)) {
                results.add(item);
            }
        }
    }

    /**
     * Words of the word book that hold the key, then the loaded dictionary's words that start with
     * it and are not in the book.
     */
    private void searchWords(String key, ArrayList<Note> results) {
        // Word book matches come first, so they sit at the top; dictionary words fill the rest.
        filter(DbHelper.getFavorWords(), key, results);
        int count = new Stardict(this).GetCount();
        if (count == 0) {
            return;
        }
        // The walk starts at GetNearest's index and steps forward while words start with the key,
        // so it relies on prefix words lying together from there. For example, with "app" it goes
        // through "apple" and "apply" and stops at "apricot". The i >= 0 check guards against a
        // negative start.
        for (int i = Stardict.GetNearest(key); i >= 0 && i < count && results.size() < MAX_RESULTS; i++) {
            Word word = Stardict.GetWord(i);
            if (word == null || !word.mWord.toLowerCase(Locale.ROOT).startsWith(key)) {
                break;
            }
            // A book word that starts with the key also contains it, so filter has already listed
            // it; skipping it here avoids a duplicate.
            if (DbHelper.getInstance().FindFavorWord(word.mWord)) {
                continue;
            }
            // These fields are the ones openResult reads back for WordDetailActivity: title is the
            // word, content the translation, and the third string the phonetic.
            Note note = new Note();
            note.setTitle(word.mWord);
            note.setContent(word.mTrans);
            note.setThirdString(word.mPhonetic);
            results.add(note);
        }
    }

    /** Stocks whose name or code holds the key, as rows of the stock list. */
    private static void searchStocks(String key, ArrayList<Note> results) {
        // The loop runs over a copy of the shared stock list, so a change to StockManager.mStocks
        // during the loop cannot throw a ConcurrentModificationException.
        for (Stock stock : new ArrayList<>(StockManager.mStocks)) {
            if (results.size() >= MAX_RESULTS) {
                break;
            }
            if (matches(stock.getName(), key) || matches(stock.getCode(), key)) {
                Note note = new Note();
                note.setTitle(stock.getName());
                note.setSubTitle(stock.getCode());
                // The position is kept so openResult can look the stock up again with GetStock.
                note.setStockPosition(stock.getPosition());
                results.add(note);
            }
        }
    }

    /** Acts on a tapped result; false leaves the tap to the list (functions, records, pictures). */
    private boolean openResult(Note note, int position) {
        if (mSearchType == 0) {
            Intent intent = new Intent(this, NoteDetailActivity.class);
            // The cast picks the Parcelable overload of putExtra, so Note must implement
            // Parcelable.
            intent.putExtra("note", (Parcelable) note);
            intent.putExtra("position", position);
            intent.putExtra("intent_editmode", true);
            intent.putExtra("listmode", 9);
            startActivityForResult(intent, 6);
            return true;
        }
        if (mSearchType == 1) {
            // A word already in the book opens its detail screen. Otherwise it is added and the
            // list is not reloaded, so a second tap on the same row opens the detail instead.
            if (DbHelper.getInstance().FindFavorWord(note.getTitle())) {
                Intent intent = new Intent(this, WordDetailActivity.class);
                intent.putExtra("word", note.getTitle());
                intent.putExtra("trans", note.getContent());
                intent.putExtra("phonetic", note.getThirdstring());
                intent.putExtra("creation", note.getCreation());
                startActivityForResult(intent, 3);
            } else {
                DbHelper.updateFavorword(note, DbHelper.getCreationID());
                setResult(1);
                CommonTools.showToast(getString(R.string.search_word_added, note.getTitle()));
            }
            return true;
        }
        if (mSearchType == 7) {
            Stock stock = StockManager.GetStock(note.getStockPosition());
            // Chosen stocks are matched by code, so the same stock is never added twice.
            if (DbHelper.getFavorStock(stock.getCode()) != null) {
                CommonTools.showToast(getString(R.string.search_stock_exists, stock.getName()));
            } else {
                DbHelper.updateFavorStock(null, stock);
                setResult(4);
                CommonTools.showToast(getString(R.string.search_stock_added, stock.getName()));
            }
            return true;
        }
        // For functions, records and pictures, false leaves the tap to the list group.
        return false;
    }
}

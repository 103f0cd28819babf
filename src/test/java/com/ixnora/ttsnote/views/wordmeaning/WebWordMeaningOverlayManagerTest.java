/*
 * Stores three favourite words, places a WebView in a FrameLayout and hands the overlay manager a
 * fake page. That page reports boxes for two of the words, side by side on one line. After a
 * refresh and two seconds of looper time, exactly two bubbles must be children of the container.
 * They must be visible, show only the short meanings, and not overlap. page() turns the manager's
 * key JSON into the anchor JSON the manager reads back through the callback.
 */
package com.ixnora.ttsnote.views.wordmeaning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.models.Note;
import com.sp.ispeecher.WordsTestData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Meaning bubbles over a web page for the favourite words found on it. */
@RunWith(RobolectricTestRunner.class)
// Real text measuring, so the bubbles have their real widths.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebWordMeaningOverlayManagerTest {

    /**
     * Stands for the page: the anchor script's answer for the words that are on it, each word's
     * box in CSS pixels (left, top, right, bottom).
     */
    private static WebWordMeaningOverlayManager.AnchorProvider page(Map<String, int[]> words) {
        // ignoreCase is not used, so terms match the map keys exactly. The callback runs at once,
        // inside the request.
        return (keysJson, ignoreCase, callback) -> {
            try {
                JSONArray anchors = new JSONArray();
                JSONArray keys = new JSONArray(keysJson);
                for (int i = 0; i < keys.length(); i++) {
                    JSONObject key = keys.getJSONObject(i);
                    // A stored word with no box on the page, meadow here, gets no anchor.
                    int[] box = words.get(key.getString("term"));
                    if (box != null) {
                        // x is the box's horizontal centre and y its bottom. For harbour, x is
                        // (100 + 136) / 2 = 118 and y is 218.
                        anchors.put(new JSONObject().put("key", key.getString("key"))
                                .put("x", (box[0] + box[2]) / 2.0).put("y", box[3])
                                .put("left", box[0]).put("top", box[1]).put("right", box[2]).put("bottom", box[3]));
                    }
                }
                callback.onAnchors(new JSONObject().put("sig", "page|0|0").put("anchors", anchors)
                        .put("contentTop", 0).toString());
            } catch (Exception e) {
                // JSONException is checked, so it is rethrown unchecked to fit the lambda.
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    public void twoFavouriteWordsOnAPageGiveTwoBubblesApart() throws Exception {
        WordsTestData.appStarted();
        // Three words are stored but only two are on the page, so the third must not get a bubble.
        for (String[] w : new String[][] {{"harbour", "/ˈhɑːbə/\nn. 港口"}, {"lantern", "n. 灯笼"}, {"meadow", "n. 草地"}}) {
            Note word = new Note();
            word.setTitle(w[0]);
            word.setContent(w[1]);
            DbHelper.updateFavorword(word, DbHelper.getCreationID());
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        WebView webView = new WebView(activity);
        container.addView(webView);
        activity.setContentView(container);
        // Attaches the container before the manager uses it.
        shadowOf(Looper.getMainLooper()).idle();

        WebWordMeaningOverlayManager manager = new WebWordMeaningOverlayManager(activity, container);
        manager.setWebView(webView);
        Map<String, int[]> words = new HashMap<>();
        // Side by side on one line, so the bubbles' first spots above the words overlap.
        words.put("harbour", new int[] {100, 200, 136, 218});
        words.put("lantern", new int[] {138, 200, 174, 218});
        manager.setAnchorProvider(page(words));
        manager.scheduleRefresh(true);
        // Two seconds of looper time lets any delayed refresh work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        List<WordMeaningBubble> bubbles = new ArrayList<>();
        // Bubbles are looked for only as direct children of the container given to the manager.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WordMeaningBubble) {
                bubbles.add((WordMeaningBubble) container.getChildAt(i));
            }
        }
        assertEquals(2, bubbles.size());
        StringBuilder texts = new StringBuilder();
        Rect[] rects = new Rect[2];
        for (int i = 0; i < 2; i++) {
            WordMeaningBubble bubble = bubbles.get(i);
            assertEquals(View.VISIBLE, bubble.getVisibility());
            // The bubble's first child is taken as its meaning text.
            texts.append(((TextView) bubble.getChildAt(0)).getText()).append('|');
            rects[i] = new Rect(bubble.getLeft(), bubble.getTop(), bubble.getRight(), bubble.getBottom());
        }
        // The phonetic line and the n. prefix are expected to be dropped from the shown meanings.
        assertEquals("港口|灯笼|", texts.toString());
        // Rect.intersects is false for rects that only share an edge, so touching bubbles still
        // pass.
        assertFalse(Rect.intersects(rects[0], rects[1]));
    }
}

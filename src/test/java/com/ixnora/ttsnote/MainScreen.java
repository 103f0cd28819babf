package com.ixnora.ttsnote;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.views.WechatActivity;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the main screen as a user would, for the tests of its jobs. */
final class MainScreen {

    static final int[] TABS = {R.id.llFirst, R.id.llSecond, R.id.llThird, R.id.llFourth, R.id.llFifth};

    final ActivityController<WechatActivity> controller;
    final WechatActivity activity;

    private MainScreen(ActivityController<WechatActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Opens the main screen and waits until its tabs and the first list are built. */
    static MainScreen start() throws InterruptedException {
        hostKnowsTheApp();
        MainScreen main = new MainScreen(Robolectric.buildActivity(WechatActivity.class).setup());
        main.waitFor(() -> main.list() != null && main.list().getCount() > 0);
        // The pages are selected 10 ms after the list appears.
        main.settle();
        return main;
    }

    /**
     * A device has a shared storage volume; Robolectric's host has none until it is told, and the
     * storage permission check of the settings tab needs one.
     */
    static void hostKnowsTheApp() {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(
                android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /** Lets the worker threads and the main thread run until the condition holds (or ~6 s pass). */
    void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs what the main thread has queued for the next fraction of a second. */
    void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The labels of the tabs shown, in order. */
    String tabs() {
        StringBuilder labels = new StringBuilder();
        for (int id : TABS) {
            View tab = activity.findViewById(id);
            if (tab != null && tab.getVisibility() == View.VISIBLE) {
                labels.append(((TextView) tab.findViewById(R.id.tvTextNormal)).getText()).append(' ');
            }
        }
        return labels.toString().trim();
    }

    /** The list of the page shown. */
    ListView list() {
        return Views.shownList(activity.findViewById(R.id.vp_content));
    }

    /** The titles of the rows of the list shown, joined by '|'. */
    String rows() {
        StringBuilder titles = new StringBuilder();
        ListView list = list();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            titles.append(((Note) list.getItemAtPosition(i)).getTitle()).append('|');
        }
        return titles.toString();
    }

    /** Presses the title bar button that shows this word. */
    void pressTitle(String word) {
        for (int id : new int[] {R.id.title_button_0, R.id.title_button_1, R.id.title_button_2, R.id.title_button_3}) {
            TextView button = activity.findViewById(id);
            if (button.getVisibility() == View.VISIBLE && word.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no title button " + word);
    }
}

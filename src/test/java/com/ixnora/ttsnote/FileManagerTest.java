/*
 * Robolectric tests of FileManagerActivity, mostly as the main screen opens it for result 13. In
 * folder mode the picked folder is stored as the recognized folder path. In import mode a picked
 * .txt file becomes a note in the list. Android/data and Android/obb first show a permission
 * explanation dialog. With ADB enabled but no way to connect, pressing grant leads to a failure
 * dialog. Rows are found by the titles of their Note items. A row is opened by highlighting it and
 * then tapping it again. returnTo hands the file manager's result back to the main activity by
 * hand.
 */
package com.ixnora.ttsnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.ttsnote.engine.ListAdapter;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.views.filemanager.FileManagerActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The file manager as the lists start it: pick a folder to scan, a .txt to import, Android/data. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Test
    public void inFolderModeTheFolderPickedGoesBackToThePicturesList() throws Exception {
        // Set before the screen starts, so llSecond opens a page whose title bar has the folder
        // button.
        PrefsHelper.getInstance().SetListSettings("1000100");
        MainScreen main = start();
        File books = new File(Environment.getExternalStorageDirectory(), "Books");
        // mkdirs returns false when the folder already exists, hence the isDirectory fallback.
        assertTrue(books.mkdirs() || books.isDirectory());
        main.activity.findViewById(R.id.llSecond).performClick();
        main.settle();

        main.pressTitle("文件夹");
        FileManagerActivity files = openFileManager(main);
        highlight(files, "Books");
        // The select button finishes the file manager with a result, which returnTo delivers.
        pressTitle(files, "选择");

        assertTrue(files.isFinishing());
        returnTo(main, files);
        // Stored as the folder's absolute path.
        assertEquals(books.getAbsolutePath(), PrefsHelper.getInstance().GetRecognizeFolders());
    }

    @Test
    public void aTxtFilePickedInImportModeComesBackToTheNotesList() throws Exception {
        MainScreen main = start();
        File txt = new File(Environment.getExternalStorageDirectory(), "菜谱.txt");
        Files.write(txt.toPath(), "番茄炒蛋。先炒蛋，再炒番茄。".getBytes(StandardCharsets.UTF_8));

        main.activity.findViewById(R.id.btn_extend).performClick();
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's first item is chosen by calling its click listener directly.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        FileManagerActivity files = openFileManager(main);
        highlight(files, "菜谱.txt");
        pressTitle(files, "选择");

        returnTo(main, files);
        // The import finishes asynchronously; the note row is titled with the file name without
        // its .txt ending.
        main.waitFor(() -> main.rows().contains("菜谱|"));
        assertTrue(main.rows(), main.rows().contains("菜谱|"));
    }

    @Test
    public void androidDataWithNoAdbShizukuOrSuEndsInTheFailureDialog() throws Exception {
        failToOpenAndroidData();
        assertEquals("未获取到 USB 调试权限", dialogText(R.id.dialog_title_high));
        assertEquals("未找到本机可用的 ADB 连接端口，请在开发者选项中开启 USB 调试", dialogText(R.id.dialog_message));
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void afterAFailureTheNextRestrictedFolderExplainsAgain() throws Exception {
        FileManagerActivity files = failToOpenAndroidData();
        // Dismissed so that the next getLatestDialog check sees the dialog for obb, not this one.
        ShadowDialog.getLatestDialog().dismiss();
        // Leaves the data folder and goes back to Android, where obb is listed.
        files.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        highlight(files, "obb");
        tapRow(files, "obb");
        // After a failure, the next restricted folder shows the explanation again rather than
        // going straight to the failure.
        assertEquals("USB 调试权限说明", dialogText(R.id.dialog_title_high));
    }

    /** Android/data in a file manager, on a device with USB debugging on and no adb, Shizuku or su. */
    private static FileManagerActivity failToOpenAndroidData() throws Exception {
        MainScreen main = start();
        for (String name : new String[] {"Android/data", "Android/obb"}) {
            File dir = new File(Environment.getExternalStorageDirectory(), name);
            assertTrue(dir.mkdirs() || dir.isDirectory());
        }
        // USB debugging is switched on, so the grant attempt runs and then reports that no ADB
        // port was found.
        Settings.Global.putInt(main.activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        // Started directly with the folder-mode extra, not through a list, so no request code is
        // involved.
        Intent intent = new Intent(main.activity, FileManagerActivity.class).putExtra("intent_foldermode", true);
        FileManagerActivity files = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();

        highlight(files, "Android");
        tapRow(files, "Android");
        highlight(files, "data");
        tapRow(files, "data");
        assertEquals("USB 调试权限说明", dialogText(R.id.dialog_title_high));
        dialogButton("授予权限").performClick();
        // The grant attempt ends off the main thread, so the test polls the dialog title until the
        // failure text appears.
        main.waitFor(() -> "未获取到 USB 调试权限".equals(dialogText(R.id.dialog_title_high)));
        return files;
    }

    private static MainScreen start() throws InterruptedException {
        MainScreen.hostKnowsTheApp();
        // The main screen is started only after the storage directory is registered and the
        // permission is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        return MainScreen.start();
    }

    /** The file manager the list started, for result 13, with the extras it was given. */
    private static FileManagerActivity openFileManager(MainScreen main) {
        // Takes the recorded request; if the list started nothing, open is null and the next line
        // throws.
        ShadowActivity.IntentForResult open = shadowOf(main.activity).getNextStartedActivityForResult();
        assertEquals(FileManagerActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(13, open.requestCode);
        return Robolectric.buildActivity(FileManagerActivity.class, open.intent).setup().get();
    }

    private static void returnTo(MainScreen main, Activity files) throws InterruptedException {
        // Delivers the file manager's result code and data to the main activity as if the activity
        // it started had answered.
        shadowOf(main.activity).receiveResult(
                new Intent(main.activity, FileManagerActivity.class), shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        main.settle();
    }

    /** A tap on a row highlights it; a tap on the highlighted row opens a folder. */
    private static void highlight(Activity files, String name) {
        ListView list = list(files);
        // Tapping a row that is already highlighted would open it, so the tap happens only when
        // the highlight is on another row.
        if (((ListAdapter) list.getAdapter()).getHighlight() != row(list, name)) {
            tapRow(files, name);
        }
    }

    private static void tapRow(Activity files, String name) {
        ListView list = list(files);
        int i = row(list, name);
        // No row view is passed; the position doubles as the id.
        list.performItemClick(null, i, i);
        // Runs what the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Activity files) {
        return Views.find(files.findViewById(R.id.file_manager_list), ListView.class, null);
    }

    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each file row is a Note whose title is the file or folder name; a missing name fails
            // the test below.
            if (name.equals(((Note) list.getItemAtPosition(i)).getTitle())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void pressTitle(Activity screen, String word) {
        for (int id : new int[] {R.id.title_button_0, R.id.title_button_1, R.id.title_button_2, R.id.title_button_3}) {
            TextView button = screen.findViewById(id);
            // contentEquals compares with the CharSequence from getText without converting it to a
            // String.
            if (button.getVisibility() == View.VISIBLE && word.contentEquals(button.getText())) {
                button.performClick();
                // Unlike MainScreen.pressTitle, this idles the main looper after the click.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no title button " + word);
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when there is no dialog or no view with that id, so it can be polled safely.
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static View dialogButton(String word) {
        return Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, word);
    }
}

/*
 * Shows a list driven by ListController in a RecyclerView, under a CommonTitle title bar, drawn
 * edge to edge. The title bar is built first because init receives it. Title clicks and selections
 * go to the controller, which calls back through ListCallback. A close button from the controller
 * finishes the activity. Activity results are also passed on to the controller. The title's
 * history popup is shown when the field gains focus and dismissed when focus is lost or the text
 * changes.
 */
package com.ixnora.ttsnote.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import widget.ListController;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.views.BaseActivity;
import com.ixnora.ttsnote.views.CommonTitle;

import java.util.ArrayList;

import listener.OnItemSelectListener;
import util.Logger;

public class MyListActivity extends BaseActivity {
    private CommonTitle titleBar = null;
    private ListController listController;

    /**
     * The value held here is passed to ListController.init in setupList, so it has to be set
     * before onCreate reaches that call.
     */
    protected int listMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge to edge: the content is drawn under transparent system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        setContentView(R.layout.act_txtlist);

        // Pads the title container by all four system-bar insets so its content stays clear of the
        // transparent bars. The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.cont_main_titlebar), (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        setupList();

    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The controller is created in setupList, so the null check covers results that arrive
        // before that.
        if (listController != null) {
            listController.onActivityResult(request, result, data);
        }
    }

    private void setupList() {
        // Must run before the controller is created, because init is given titleBar.
        setupTitleBar();
        Logger.d("start");
        listController = new ListController();
        listController.setActive(true);
        listController.init(this, listMode, titleBar);
        RecyclerView listView = (RecyclerView) findViewById(R.id.
                view_listocntainer);
        // Returning false leaves every message unhandled here.
        listController.setHandlerCallback(new Handler.Callback(){
            public boolean handleMessage(Message msg)
            {
                return false;
            }
        });
        listController.setCallback(new ListController.ListCallback() {
            @Override
            public boolean ClickTitleButton(int iTitleID) {
                // Title id 11 is reported as handled without any action being taken.
                if(iTitleID == 11)
                    return true;
                // Finishes through this callback's own onBackPress, then still returns false.
                if(iTitleID == CommonTitle.FUNCTION_CLOSE)
                {
                    onBackPress();
                }
                return false;
            }

            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                return false;
            }

            @Override
            public boolean onItemClick(AdapterView parent, View v, int position, long id) {
                return false;
            }

            @Override
            public ArrayList updateData(Note mData) {
                return null;
            }

            @Override
            public void SelectFile(String s) {
            }

            @Override
            public boolean onBackPress() {
                finish();
                return true;
            }
        });
        listController.attachListView(listView, null);
        listController.loadData(true);
    }

    private void setupTitleBar(){
        Logger.d("start");
        titleBar = new CommonTitle(this);
        View.OnClickListener pOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Title clicks can arrive before setupList creates the controller, so they are
                // dropped until it exists.
                if(listController != null)
                    listController.onTitleClick(v);
            }

        };
        titleBar.SetOnClickListener(pOnClickListener);
        titleBar.SetOnSelectListener(new OnItemSelectListener() {
            @Override
            public void onSelect(int position, String Text) {
                listController.onTitleSelect(position, Text);

            }
        });
        View titlePanel = (View) findViewById(R.id.cont_titlebar_buttons);
        // The title bar builds its views inside the cont_titlebar_buttons panel.
        titleBar.InitViews(titlePanel);

        titleBar.setFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the history with an empty filter, and losing focus hides it.
                if(hasFocus)
                    titleBar.showHistory("");
                else
                    titleBar.dismissHistory();
            }

        });
        titleBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged (Editable s){
                // Any text change hides the history popup.
                titleBar.dismissHistory();
            }
        }) ;
    }
}

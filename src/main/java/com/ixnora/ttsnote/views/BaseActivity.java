package com.ixnora.ttsnote.views;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens. onCreate runs the hooks init, initView, initData and initListener in
 * that order; a screen that sets its own content view does so after super.onCreate.
 */
public class BaseActivity extends AppCompatActivity {

    /** A screen of the app is in the foreground; the usage reward counts minutes by it. */
    public static boolean isActivityRun = false;

    protected CommonTitle mCommonTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityRun = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityRun = false;
    }

    public CommonTitle getCommonTitle() {
        return mCommonTitle;
    }

    public void init() {
    }

    public void initView() {
    }

    public void initData() {
    }

    public void initListener() {
    }
}

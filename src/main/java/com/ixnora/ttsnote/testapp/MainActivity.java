package com.ixnora.ttsnote.testapp;

import com.ixnora.ttsnote.views.WechatActivity;

/** The main screen under the name the newer screens and the Xiaomi splash demo use. */
public class MainActivity extends WechatActivity {
}

package com.ixnora.ttsnote.utils;

import com.ixnora.ttsnote.engine.mp3.ScreenUtil;

/**
 * Screen size for the voice recorder: getScreenWidth(Context) and getScreenHeight(Context), as
 * in ScreenUtil.
 */
public class ScreenUtils extends ScreenUtil {
}

/*
 * Integer codes for a horizontal or vertical layout of video frames.
 */
package com.ixnora.ttsnote.engine.mp3;

/**
 * 视频画面的排版方式
 */
public class VideoLayout {
    public static final int LAYOUT_HORIZONTAL = 1;  // 水平排版
    public static final int LAYOUT_VERTICAL = 2;    // 垂直排版
}

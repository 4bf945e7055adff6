/*
 * Lets callers drive a lyric display without knowing its class: load or read the LyricData, reset
 * the row index, refresh, release, and query its paint, sizes and state.
 */
package com.zaltatro.framework.lyric;

import android.graphics.Paint;

/**
 * A view that shows a lyric.
 */
public interface ILyricView {
    void resetRowIndex();

    void setDefaultMsg(String defaultMsg);

    void setLyricData(LyricData lyricData);

    LyricData getLyricData();

    float getTextSize();

    void release();

    void refresh();

    Paint getPen();

    String getCurrentLyrics();

    float getContentWidth();

    float getRowHeight();

    boolean isLyrViewShown();

    boolean isLyricSplited();

    boolean isLyricLoaded();
}

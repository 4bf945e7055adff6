package com.zaltatro.framework.lyric3.render;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the played part of a word over its unplayed drawing.
 */
public interface IRender {
    /**
     * Nothing right of shadePosX is drawn in the played colour.
     */
    void draw(Canvas canvas, Paint paint, String word, float top, float x, float y, float shadePosX,
            float cellHeight, int playFrontColor);
}

/*
 * Paints a solid rectangle whose height is the span between a start and an end position, at
 * whatever left and top the caller gives.
 */
package com.zaltatro.framework.lyric3.cell;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A coloured band behind a range of the lyric's content, from a start to an end position.
 */
public class CellRect {
    public boolean isVisible = true;
    private int color;
    private float startPosition;
    private float endPosition;

    public void setColor(int color) {
        this.color = color;
    }

    public void setStartAndEndPosition(float startPosition, float endPosition) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        isVisible = true;
    }

    public float getStartPosition() {
        return startPosition;
    }

    public float getCellRectHeight() {
        return endPosition - startPosition;
    }

    /**
     * isVisible is left as it is; setting new positions makes the band visible again.
     */
    public void clear() {
        startPosition = 0;
        endPosition = 0;
    }

    public void draw(Canvas canvas, float left, float top, float width, Paint paint) {
        paint.setColor(color);
        // Height is end minus start, so positions 120 and 180 draw a 60-pixel band that starts at
        // top, not at the start position.
        canvas.drawRect(left, top, left + width, top + getCellRectHeight(), paint);
    }
}

package com.zaltatro.framework.lyric3.cell;

import android.graphics.Canvas;

import com.zaltatro.framework.lyric3.BaseLyricView;

/**
 * A header drawn above the first cell; the view's caller hands one in with setCellHeader.
 */
public abstract class AbsCellHeader {
    public abstract float getHeight();

    public abstract void onGravityChange(int gravity);

    public abstract void onTextSizeChange(float textSize);

    public abstract void draw(Canvas canvas, float top, BaseLyricView view);
}

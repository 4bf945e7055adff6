package com.zaltatro.framework.lyric3.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.zaltatro.framework.lyric3.BaseLyricView;
import com.zaltatro.framework.lyric3.cell.CellData;
import com.zaltatro.framework.lyric3.cell.CellView;

/**
 * Draws one row of a cell in CUSTOM drawer mode; the view's caller hands one in with setDrawer.
 */
public interface IDrawer {
    void draw(Canvas canvas, float x, float y, boolean needRenderText, int row, CellData cellData,
            Paint paint, BaseLyricView view, CellView cellView);
}

package com.zaltatro.framework.lyric3.render;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The karaoke pass: the same word on the same baseline in the played colour, clipped to the part
 * left of shadePosX. The paint's alpha is kept, so a faded row stays faded.
 */
public class ClipRender implements IRender {
    @Override
    public void draw(Canvas canvas, Paint paint, String word, float top, float x, float y, float shadePosX,
            float cellHeight, int playFrontColor) {
        // setColor also replaces the alpha, so the alpha is read first and put back.
        int alpha = paint.getAlpha();
        paint.setColor(playFrontColor);
        paint.setAlpha(alpha);
        // save and restore keep the clip to this one word.
        canvas.save();
        canvas.clipRect(x, y, shadePosX, y + cellHeight);
        // With top the font's negative top metric, y - top is the baseline for a row whose top is
        // y.
        canvas.drawText(word, x, y - top, paint);
        canvas.restore();
    }
}

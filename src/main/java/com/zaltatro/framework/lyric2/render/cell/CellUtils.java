package com.zaltatro.framework.lyric2.render.cell;

import android.graphics.Paint;

import java.util.Arrays;

/**
 * A paint's font metrics, and trimming of row arrays.
 */
public class CellUtils {
    /** From the top of the tallest glyph to the bottom of the lowest. */
    public static float getWordHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // top is negative (above the baseline) and bottom positive, so top -20 and bottom 5 give
        // 25.
        return fm.bottom - fm.top;
    }

    public static float getLeading(Paint paint) {
        return paint.getFontMetrics().leading;
    }

    public static float getTop(Paint paint) {
        return paint.getFontMetrics().top;
    }

    public static float getBottom(Paint paint) {
        return paint.getFontMetrics().bottom;
    }

    public static float getDescent(Paint paint) {
        return paint.getFontMetrics().descent;
    }

    /** A copy without the last n entries. */
    public static String[][] removeEndLength(String[][] data, int n) {
        // n must lie between 0 and data.length. A larger n makes Arrays.copyOf throw
        // NegativeArraySizeException.
        return Arrays.copyOf(data, data.length - n);
    }

    public static long[] removeEndLength(long[] data, int n) {
        return Arrays.copyOf(data, data.length - n);
    }

    public static long[][] removeEndLength(long[][] data, int n) {
        return Arrays.copyOf(data, data.length - n);
    }
}

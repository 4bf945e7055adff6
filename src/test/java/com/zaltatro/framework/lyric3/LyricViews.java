/*
 * Builds LyricData with evenly timed words and hosts a view in a Robolectric activity at a fixed
 * 400 × 600 size. Renders it onto a Recorder, a canvas that logs drawText, drawRect, clipRect and
 * translate calls while still drawing into a real bitmap. Tests call show first so the view is
 * laid out, then set time with syncLyric2, then call draw and inspect the Recorder.
 */
package com.zaltatro.framework.lyric3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zaltatro.framework.lyric.LyricData;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Test helpers: lyric data, a view shown in an activity, and a canvas that records its calls. */
final class LyricViews {
    /**
     * WIDTH and HEIGHT size both the view's layout in show and the Recorder's bitmap. WORD is each
     * word's length in milliseconds.
     */
    static final int WIDTH = 400;
    static final int HEIGHT = 600;
    static final long WORD = 500;

    private LyricViews() {
    }

    /** Rows beginning at the given times; word k of a row begins at k * WORD and lasts WORD. */
    static LyricData lyric(long[] rowBegins, String[]... rows) {
        LyricData data = new LyricData();
        long[] rowDelay = new long[rows.length];
        long[][] wordBegin = new long[rows.length][];
        long[][] wordDelay = new long[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            int n = rows[i].length;
            // A row lasts one WORD per word. For example, threeRows' row at 3000 has two words, so
            // it ends at 4000, before the next row at 6000.
            rowDelay[i] = n * WORD;
            wordBegin[i] = new long[n];
            wordDelay[i] = new long[n];
            for (int k = 0; k < n; k++) {
                // Word times are relative to the row start, not absolute.
                wordBegin[i][k] = k * WORD;
                wordDelay[i][k] = WORD;
            }
        }
        data.setWords(rows);
        data.setRowBeginTime(rowBegins);
        data.setRowDelayTime(rowDelay);
        data.setWordBeginTime(wordBegin);
        data.setWordDelayTime(wordDelay);
        return data;
    }

    /** Three short rows at 1000, 3000 and 6000 ms. */
    static LyricData threeRows() {
        return lyric(new long[] {1000, 3000, 6000},
                new String[] {"Hello ", "world"}, new String[] {"Second ", "row"}, new String[] {"Third ", "one"});
    }

    static <T extends BaseLyricView> T show(T view) {
        // setup runs the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // Exact pixel size, so measured widths and start offsets match WIDTH and HEIGHT.
        root.addView(view, new FrameLayout.LayoutParams(WIDTH, HEIGHT));
        activity.setContentView(root, new ViewGroup.LayoutParams(WIDTH, HEIGHT));
        // Runs the pending main-looper work so layout has happened before the view is returned.
        idle();
        return view;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Recorder draw(BaseLyricView view) {
        Recorder canvas = new Recorder();
        // Draws the view straight onto a new Recorder, so each call returns a log of one frame
        // only.
        view.draw(canvas);
        return canvas;
    }

    /** One drawText call: text, colour without alpha, position, and the clip's right edge. */
    static final class Text {
        final String text;
        final int rgb;
        final float x;
        final float y;
        /**
         * Null when no clipRect was called since the last restore, i.e. the text was drawn
         * unclipped.
         */
        final Float clipRight;

        Text(String text, int rgb, float x, float y, Float clipRight) {
            this.text = text;
            this.rgb = rgb;
            this.x = x;
            this.y = y;
            this.clipRight = clipRight;
        }
    }

    static final class Recorder extends Canvas {
        final List<Text> texts = new ArrayList<>();
        final List<Integer> rectColors = new ArrayList<>();
        final List<float[]> clips = new ArrayList<>();
        final List<Float> shifts = new ArrayList<>();
        /**
         * Right edge of the latest clipRect. restore clears it, and drawText copies it into each
         * Text.
         */
        private Float clipRight;

        Recorder() {
            // Backed by a real bitmap so the super calls have something to draw into.
            super(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Masking with 0xffffff drops alpha so colours compare against plain RGB constants.
            texts.add(new Text(text, paint.getColor() & 0xffffff, x, y, clipRight));
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            rectColors.add(paint.getColor() & 0xffffff);
            super.drawRect(left, top, right, bottom, paint);
        }

        @Override
        public boolean clipRect(float left, float top, float right, float bottom) {
            clips.add(new float[] {left, top, right, bottom});
            clipRight = right;
            return super.clipRect(left, top, right, bottom);
        }

        @Override
        public void translate(float dx, float dy) {
            // Only the horizontal shift is recorded.
            shifts.add(dx);
            super.translate(dx, dy);
        }

        @Override
        public void restore() {
            clipRight = null;
            super.restore();
        }

        /**
         * Just the strings, in draw order, for comparing whole-frame contents.
         */
        List<String> texts() {
            List<String> out = new ArrayList<>();
            for (Text t : texts) {
                out.add(t.text);
            }
            return out;
        }
    }
}

/*
 * Robolectric tests, run with native graphics, for three lyric views that each keep to a single
 * position, a single cell or a single line. Each test wraps a new view in show, loads rows with
 * setLyricData, moves playback with syncLyric2 to a time in milliseconds, and draws into a
 * Recorder. It then checks the recorded texts, clips or marquee shifts, and whether a swipe from
 * drags puts the view into its drag state.
 */
package com.zaltatro.framework.lyric3;

import static com.zaltatro.framework.lyric3.LyricViews.HEIGHT;
import static com.zaltatro.framework.lyric3.LyricViews.WIDTH;
import static com.zaltatro.framework.lyric3.LyricViews.WORD;
import static com.zaltatro.framework.lyric3.LyricViews.draw;
import static com.zaltatro.framework.lyric3.LyricViews.lyric;
import static com.zaltatro.framework.lyric3.LyricViews.show;
import static com.zaltatro.framework.lyric3.LyricViews.threeRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.zaltatro.framework.lyric.LyricData;
import com.zaltatro.framework.lyric.loader.language.Language;
import com.zaltatro.framework.lyric3.LyricViews.Recorder;
import com.zaltatro.framework.lyric3.cell.CellView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** NoScrollLyricView, SingleCellLyricView and SingleLineLyricView. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SmallLyricViewsTest {
    /**
     * Sends a down at (200, 400) and, 100 ms later, a move to (200, 300): a 100-pixel upward
     * swipe. It returns whether the view then counts itself as being dragged.
     */
    private static boolean drags(EventLyricView view) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 400, 0);
        MotionEvent move = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 300, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(move);
        return view.isBeingDrag();
    }

    @Test
    public void noScrollViewKeepsItsOffset() {
        NoScrollLyricView view = show(new NoScrollLyricView(RuntimeEnvironment.getApplication()));
        view.setLyricData(threeRows());
        view.syncLyric2(6500);
        draw(view);
        assertEquals(2, view.getCurrentIndex());
        assertEquals(0, view.mScrollOffset, 0);
        assertTrue(drags(view));
        assertEquals(0, view.mScrollOffset, 0);
    }

    @Test
    public void singleCellViewShowsOneRowAsHighAsTheView() {
        SingleCellLyricView view = show(new SingleCellLyricView(RuntimeEnvironment.getApplication()));
        view.setLyricData(threeRows());
        for (int i = 0; i < 3; i++) {
            CellView cell = view.getCellViewByIndex(i);
            // Every cell is exactly as tall as the view, and cells stack end to end: row 2 starts
            // at 2 * HEIGHT.
            assertEquals(HEIGHT, cell.getCellHeight(), 0);
            assertEquals(i * HEIGHT, cell.getStartPosition(), 0);
        }
        view.syncLyric2(3200);
        // the scroll to the row is animated
        SystemClock.sleep(600);
        // After the sleep, computeScroll moves the animated scroll forward, so the draw shows only
        // the row that 3200 ms selects.
        view.computeScroll();
        assertEquals(Set.of("Second row"), new HashSet<>(draw(view).texts()));
    }

    @Test
    public void singleLineViewDrawsOneUnsplitRowAsAMarquee() {
        String[] words = {"This ", "is ", "a ", "rather ", "long ", "lyric ", "line ", "that ", "does ", "not ", "wrap"};
        SingleLineLyricView view = show(new SingleLineLyricView(RuntimeEnvironment.getApplication()));
        // Two rows, starting at 0 and 100 000 ms; the first is built from the long sentence and
        // the second from "End".
        view.setLyricData(lyric(new long[] {0, 100_000}, words, new String[] {"End"}));
        // A single row in the first cell means the long line was not wrapped.
        assertEquals(1, view.getCellViewByIndex(0).getTotalRowNum());

        view.syncLyric2(2000);
        assertFalse(view.isScrolling());
        Recorder canvas = draw(view);
        assertEquals(Set.of(String.join("", words)), new HashSet<>(canvas.texts()));
        CellView cell = view.getCellViewByIndex(0);
        // The first clip starts at the origin and spans the full view width and the cell's height,
        // so the marquee is cut off at the row's edges.
        float[] clip = canvas.clips.get(0);
        assertEquals(List.of(0f, 0f, (float) WIDTH, cell.getCellHeight()),
                List.of(clip[0], clip[1], clip[2], clip[3]));

        // Unlike the no-scroll view, this view does not take the swipe as a drag.
        assertFalse(drags(view));
    }

    /** The first row's marquee shift in each frame, one frame every 250 ms through the row. */
    private static List<Float> marquee(Language language) {
        String[] words = {"This ", "is ", "a ", "rather ", "long ", "lyric ", "line ", "that ", "does ", "not ", "wrap"};
        LyricData data = lyric(new long[] {0, 100_000}, words, new String[] {"End"});
        // The translation uses the same words as the origin, so both rows have the same length.
        data.setTranslateWords(new String[][] {words, {"End"}});
        SingleLineLyricView view = show(new SingleLineLyricView(RuntimeEnvironment.getApplication()));
        view.setLyricData(data);
        view.setLanguage(language);
        List<Float> shifts = new ArrayList<>();
        // Frames start at 100 ms and are 250 ms apart, up to words.length * WORD. Each frame keeps
        // the first shift the Recorder saw.
        for (long t = 100; t < words.length * WORD; t += 250) {
            view.syncLyric2(t);
            shifts.add(draw(view).shifts.get(0));
        }
        return shifts;
    }

    @Test
    public void marqueeNearTheEndOfAStepMovesAtMostTwiceItsSpeed() {
        List<Float> shifts = marquee(Language.Origin);
        float least = Float.MAX_VALUE;
        float most = 0;
        for (int i = 1; i < shifts.size(); i++) {
            // A positive step means the shift fell between two frames. Frames where it stayed the
            // same or rose are left out of the bounds.
            float step = shifts.get(i - 1) - shifts.get(i);
            if (step > 0) {
                least = Math.min(least, step);
                most = Math.max(most, step);
            }
        }
        // The largest step may be at most twice the smallest, with 0.01 of slack: if the least
        // step is 4, the most may be 8.01.
        assertTrue(most + " > 2 * " + least, most <= least * 2 + 0.01f);
    }

    @Test
    public void aTranslationRowLeavesTheOriginMarqueeAlone() {
        // Switching the view to the translation row must give exactly the same frame-by-frame
        // shifts.
        assertEquals(marquee(Language.Origin), marquee(Language.Translation));
    }
}

/*
 * Robolectric tests of EventLyricView gesture handling: dragging, click and long click, turning
 * touch or sliding off, the top scroll limit and fling. Synthetic MotionEvents go in through
 * dispatchTouchEvent. Sliding and click listeners append short strings to events, and each test
 * compares that log with the sequence it expects.
 */
package com.zaltatro.framework.lyric3;

import static com.zaltatro.framework.lyric3.LyricViews.draw;
import static com.zaltatro.framework.lyric3.LyricViews.show;
import static com.zaltatro.framework.lyric3.LyricViews.threeRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class EventLyricViewTest {
    /**
     * Each callback adds one string in arrival order, so the tests can check both content and
     * sequence.
     */
    private final List<String> events = new ArrayList<>();
    private EventLyricView view;
    /**
     * Down time of the current gesture. Set on ACTION_DOWN and reused by the events that follow
     * it.
     */
    private long downTime;

    @Before
    public void setUp() {
        view = show(new EventLyricView(RuntimeEnvironment.getApplication()));
        view.setNeedScrollAnimation(false);
        view.setLyricData(threeRows());
        // Row 0, which begins at 1000, is current at 1200. The draw before the listeners are set
        // computes the drawn state the gestures rely on.
        view.syncLyric2(1200);
        draw(view);
        view.setOnKtvLyricSlidingListener(new EventLyricView.OnKtvLyricSlidingListener() {
            @Override
            public void onSlidingStart() {
                events.add("start");
            }

            @Override
            public void onSlidingMove(long updateTime) {
                events.add("move " + updateTime);
            }

            @Override
            public void onSlidingStop(long updateTime, boolean isfling) {
                events.add("stop " + updateTime + (isfling ? " fling" : ""));
            }
        });
        view.setOnKtvLyricClickListener(new EventLyricView.OnKtvLyricClickListener() {
            @Override
            public void onClick(int index) {
                events.add("click " + index);
            }

            @Override
            public void onLongClick(int index) {
                events.add("long " + index);
            }
        });
    }

    /**
     * at is the offset from the gesture's down time. X stays at 200, the middle of the 400-pixel
     * width.
     */
    private void touch(int action, float y, long at) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        MotionEvent event = MotionEvent.obtain(downTime, downTime + at, action, 200, y, 0);
        view.dispatchTouchEvent(event);
        // Obtained events come from a pool and go back to it once dispatched.
        event.recycle();
    }

    /**
     * A down, one move and an up, 100 ms apart. Used where only the absence of effects is checked.
     */
    private void drag(float fromY, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromY, 0);
        touch(MotionEvent.ACTION_MOVE, toY, 100);
        touch(MotionEvent.ACTION_UP, toY, 200);
    }

    /** The middle of row index's cell, on screen. */
    private float rowY(int index) {
        return view.getCellLocationInView(index) + view.getCellViewByIndex(index).getCellHeight() / 2;
    }

    @Test
    public void dragMovesTheLyricAndReportsTheTouchedRow() {
        float rowHeight = view.getCellViewByIndex(0).getCellHeight();
        // Dragging the finger up by one row height scrolls the lyric down by that same height.
        touch(MotionEvent.ACTION_DOWN, 400, 0);
        touch(MotionEvent.ACTION_MOVE, 400 - rowHeight, 100);
        assertEquals(rowHeight, view.mScrollOffset, 1);
        touch(MotionEvent.ACTION_UP, 400 - rowHeight, 200);

        // 3000 is row 1's begin time. The drag reports it on move and stop as the row it now
        // points at.
        assertEquals(List.of("start", "move 3000", "stop 3000"), events);
        // settles on the touched row and plays from it
        assertEquals(view.getCellViewByIndex(1).getStartPosition(), view.mScrollOffset, 0.01f);
        assertEquals(1, view.getCurrentIndex());
        // 1200 lies in row 0, yet a sync to it right after the drag still leaves row 1 current.
        view.syncLyric2(1200);
        assertEquals(1, view.getCurrentIndex());
    }

    @Test
    public void clickAndLongClickReportTheTouchedRow() {
        touch(MotionEvent.ACTION_DOWN, rowY(1), 0);
        // A down and up 50 ms apart with no movement count as a click on row 1.
        touch(MotionEvent.ACTION_UP, rowY(1), 50);
        assertEquals(List.of("click 1"), events);

        events.clear();
        view.setLongClickable(true);
        touch(MotionEvent.ACTION_DOWN, rowY(2), 0);
        // Moves the main looper's clock past the long-press timeout so the pending long-press
        // callback runs before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        touch(MotionEvent.ACTION_UP, rowY(2), ViewConfiguration.getLongPressTimeout());
        assertEquals(List.of("long 2"), events);
    }

    @Test
    public void noDragWhenTouchOrSlideIsOff() {
        view.setCanTouch(false);
        drag(400, 300);
        view.setCanTouch(true);
        view.setCanSlide(false);
        drag(400, 300);
        assertEquals(List.of(), events);
        // Neither the disabled-touch drag nor the disabled-slide drag produces a callback or any
        // scroll.
        assertEquals(0, view.mScrollOffset, 0);
    }

    @Test
    public void topRangeStopsTheDragAtTheFirstRow() {
        // A top range of 0 keeps the offset from going above the first row while dragging down.
        view.setTopAndBottomScrollRange(0, -1);
        touch(MotionEvent.ACTION_DOWN, 200, 0);
        touch(MotionEvent.ACTION_MOVE, 300, 100);
        assertEquals(0, view.mScrollOffset, 0);

        view.setTopAndBottomScrollRange(-1, -1);
        // Same gesture, no new down. Only the 100 pixels since the clamped move count, so the
        // offset is -100 rather than -200.
        touch(MotionEvent.ACTION_MOVE, 400, 200);
        assertEquals(-100, view.mScrollOffset, 0);
    }

    @Test
    public void flingReportsItsStopWhenTheScrollEnds() {
        view.setCanFling(true);
        // Moves of 50, 100 and 50 pixels in 30 ms give a velocity high enough to start a fling.
        touch(MotionEvent.ACTION_DOWN, 500, 0);
        touch(MotionEvent.ACTION_MOVE, 450, 10);
        touch(MotionEvent.ACTION_MOVE, 350, 20);
        touch(MotionEvent.ACTION_UP, 300, 30);
        assertTrue(view.isInFling());
        // Steps the scroller every 50 ms, at most 100 times (5 s), until the fling ends.
        for (int i = 0; i < 100 && view.isInFling(); i++) {
            SystemClock.sleep(50);
            view.computeScroll();
        }
        assertFalse(view.isInFling());
        // The last callback must be the stop with its fling flag set.
        assertTrue(events.get(events.size() - 1), events.get(events.size() - 1).endsWith(" fling"));
    }
}

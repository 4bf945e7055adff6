/*
 * Robolectric tests of KtvBaseLyricView: cut times mapped to the range of drawn rows, rejection of
 * empty or reversed cut times, and the first-row and second-row flags mapped to start offset
 * modes.
 */
package com.zaltatro.framework.lyric3;

import static com.zaltatro.framework.lyric3.LyricViews.draw;
import static com.zaltatro.framework.lyric3.LyricViews.show;
import static com.zaltatro.framework.lyric3.LyricViews.threeRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zaltatro.framework.lyric3.util.StartOffsetMode;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class KtvBaseLyricViewTest {
    @Test
    public void cutTimeShowsOnlyTheRowsInsideIt() {
        KtvBaseLyricView view = show(new KtvBaseLyricView(RuntimeEnvironment.getApplication()));
        // set before the lyric: mapped to rows once it is loaded
        view.setCutTime(3000, 6000);
        view.setLyricData(threeRows());
        view.syncLyric2(3200);
        // At 3200 row 1 is current and drawn twice, so the set removes the played pass.
        assertEquals(Set.of("Second row"), new HashSet<>(draw(view).texts()));

        view.clearCutTime();
        // Clearing the cut brings back three distinct row texts.
        assertEquals(3, new HashSet<>(draw(view).texts()).size());

        // the end row is the one playing at the end time
        view.setCutTime(1000, 3500);
        // 1000 is row 0's begin time. 3500 falls inside row 1 (3000 to 6000), so the end index is
        // 1.
        assertEquals(0, view.mCutStartIndex);
        assertEquals(1, view.mCutEndIndex);
    }

    @Test
    public void equalOrReversedCutTimesThrow() {
        KtvBaseLyricView view = new KtvBaseLyricView(RuntimeEnvironment.getApplication());
        // Both fail even with no lyric loaded: equal bounds and a start after the end.
        assertThrows(IndexOutOfBoundsException.class, () -> view.setCutTime(3000, 3000));
        assertThrows(IndexOutOfBoundsException.class, () -> view.setCutTime(4000, 3000));
    }

    @Test
    public void firstAndSecondRowDisplay() {
        KtvBaseLyricView view = new KtvBaseLyricView(RuntimeEnvironment.getApplication());
        view.setIsShowDynamicLyricFirstRow(true);
        assertEquals(StartOffsetMode.FIRST, view.mStartOffsetMode);
        // Clearing either flag falls back to MIDDLE.
        view.setIsShowDynamicLyricFirstRow(false);
        assertEquals(StartOffsetMode.MIDDLE, view.mStartOffsetMode);
        view.setIsShowDynamicLyricSecondRow(true);
        assertEquals(StartOffsetMode.SECOND, view.mStartOffsetMode);
        view.setIsShowDynamicLyricSecondRow(false);
        assertEquals(StartOffsetMode.MIDDLE, view.mStartOffsetMode);
    }
}

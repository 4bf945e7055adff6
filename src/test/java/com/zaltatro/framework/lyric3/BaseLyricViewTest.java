/*
 * Robolectric tests for BaseLyricView. Each test loads lyric data, sets a playback time with
 * syncLyric2, renders onto a recording canvas and checks the texts, colours, clip edges and cell
 * positions that result. Most tests build the view through loaded, which shows it in an activity
 * and turns off scroll animation before the data is set. The position checks made right after a
 * sync depend on that. Draw order matters: the current row is drawn twice, first unplayed and then
 * in the played colour under a clip.
 */
package com.zaltatro.framework.lyric3;

import static com.zaltatro.framework.lyric3.LyricViews.HEIGHT;
import static com.zaltatro.framework.lyric3.LyricViews.WORD;
import static com.zaltatro.framework.lyric3.LyricViews.draw;
import static com.zaltatro.framework.lyric3.LyricViews.lyric;
import static com.zaltatro.framework.lyric3.LyricViews.show;
import static com.zaltatro.framework.lyric3.LyricViews.threeRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import com.zaltatro.framework.lyric.LyricConstent;
import com.zaltatro.framework.lyric.LyricData;
import com.zaltatro.framework.lyric.loader.language.Language;
import com.zaltatro.framework.lyric3.LyricViews.Recorder;
import com.zaltatro.framework.lyric3.LyricViews.Text;
import com.zaltatro.framework.lyric3.cell.AbsCellHeader;
import com.zaltatro.framework.lyric3.cell.CellView;
import com.zaltatro.framework.lyric3.util.DrawerMode;
import com.zaltatro.framework.lyric3.util.StartOffsetMode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives Paint.measureText real font metrics, which the width and clip
 * assertions compare against.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class BaseLyricViewTest {
    /**
     * Expected RGB of the played and unplayed pen, compared with the alpha-stripped Text.rgb. They
     * are never set here, so the tests take them to be the view's defaults.
     */
    private static final int PLAY = 0xff2312;
    private static final int UNPLAYED = 0x23ddee;

    /**
     * Shows the view at the helper's fixed size and disables scroll animation before setting data,
     * so later syncs need no animation frames to settle.
     */
    private static BaseLyricView loaded(LyricData data) {
        BaseLyricView view = show(new BaseLyricView(RuntimeEnvironment.getApplication()));
        view.setNeedScrollAnimation(false);
        view.setLyricData(data);
        return view;
    }

    /**
     * Returns every drawText call whose whole string equals text, in draw order. For the current
     * row, element 0 is the unplayed pass and element 1 the played pass.
     */
    private static List<Text> withText(Recorder canvas, String text) {
        List<Text> out = new ArrayList<>();
        for (Text t : canvas.texts) {
            if (t.text.equals(text)) {
                out.add(t);
            }
        }
        return out;
    }

    @Test
    public void drawsTheDefaultMessageWithoutALyric() {
        BaseLyricView view = show(new BaseLyricView(RuntimeEnvironment.getApplication()));
        // With no data, the default message is the only text drawn.
        assertEquals(List.of(LyricConstent.defaultMsg), draw(view).texts());
    }

    @Test
    public void syncDrawsRowsAndColoursTheSungPartOfTheCurrentRow() {
        BaseLyricView view = loaded(threeRows());
        // 3000 + 250 = 3250 lies in row 1, which starts at 3000, and is 250 ms into its first
        // word. That word spans 0 to 500 ms of the row, so it is half sung.
        view.syncLyric2(3000 + WORD / 2);
        assertEquals(1, view.getCurrentIndex());
        Recorder canvas = draw(view);

        assertEquals(List.of(UNPLAYED), colours(withText(canvas, "Hello world")));
        assertEquals(List.of(UNPLAYED), colours(withText(canvas, "Third one")));
        // the current row: once unplayed, then in the played colour, clipped half-way into the
        // first word, which is half sung
        List<Text> current = withText(canvas, "Second row");
        assertEquals(List.of(UNPLAYED, PLAY), colours(current));
        Text played = current.get(1);
        assertEquals(current.get(0).x, played.x, 0.01f);
        assertEquals(current.get(0).y, played.y, 0.01f);
        // The first word includes its trailing space, so the clip edge should fall at half the
        // width of "Second ", not "Second".
        float half = view.getPen().measureText("Second ") / 2;
        assertEquals(played.x + half, played.clipRight, 0.5f);
        // the current row sits at the start offset, row after row
        assertEquals(view.mStartOffset, view.getCellLocationInView(1), 0.01f);
        // 6000 + 500 falls in row 2, so row 2 moves to the start offset.
        view.syncLyric2(6000 + WORD);
        assertEquals(view.mStartOffset, view.getCellLocationInView(2), 0.01f);
    }

    private static List<Integer> colours(List<Text> texts) {
        List<Integer> out = new ArrayList<>();
        for (Text t : texts) {
            out.add(t.rgb);
        }
        return out;
    }

    /**
     * Time 1200 lies inside row 0. After the sync to 3200, forward lookups give 2 for 7000 and for
     * a time far past the end, which clamps to the last index. After the sync to 7000, 2999 falls
     * before row 1 and 5999 before row 2.
     */
    @Test
    public void findIndexByTimeSearchesForwardPastTheEndAndBackward() {
        BaseLyricView view = loaded(threeRows());
        assertEquals(0, view.findIndexByTime(0));
        assertEquals(0, view.findIndexByTime(1200));
        view.syncLyric2(3200);
        assertEquals(2, view.findIndexByTime(7000));
        assertEquals(2, view.findIndexByTime(10_000_000_000L));
        view.syncLyric2(7000);
        assertEquals(0, view.findIndexByTime(2999));
        assertEquals(1, view.findIndexByTime(5999));
    }

    @Test
    public void aRowWiderThanTheViewIsSplitAndItsTimesFollowTheWords() {
        String[] words = {"This ", "is ", "a ", "rather ", "long ", "lyric ", "line ", "that ", "has ", "to ", "wrap"};
        // Row 0 lasts 11 × 500 ms from time 0. The "End" row begins at 100000, far later, so it
        // never becomes current here.
        BaseLyricView view = loaded(lyric(new long[] {0, 100_000}, words, new String[] {"End"}));
        CellView cell = view.getCellViewByIndex(0);
        assertTrue(cell.getTotalRowNum() > 1);

        // At 10 ms the first word is barely played. Taking only unplayed-colour texts, minus
        // "End", gives each wrapped row exactly once.
        view.syncLyric2(10);
        List<String> rows = new ArrayList<>();
        for (Text t : draw(view).texts) {
            if (t.rgb == UNPLAYED && !t.text.equals("End")) {
                rows.add(t.text);
            }
        }
        assertEquals(String.join("", words), String.join("", rows));
        assertTrue(rows.size() > 1);
        // Each split row must measure no more than the view width divided by the font scale.
        float width = LyricViews.WIDTH / view.getFontScale();
        for (String row : rows) {
            assertTrue(row, view.getPen().measureText(row) <= width);
        }

        // half-way into the first word of the second row: the first row is fully played, the
        // second played up to half its first word, the rest not at all
        int firstOfSecond = rows.get(0).split(" ").length;
        view.syncLyric2(firstOfSecond * WORD + WORD / 2);
        Recorder canvas = draw(view);
        // Index 1 is the played pass. For the first row, its clip reaches the full text width.
        Text row1 = withText(canvas, rows.get(0)).get(1);
        assertEquals(row1.x + view.getPen().measureText(rows.get(0)), row1.clipRight, 0.5f);
        Text row2 = withText(canvas, rows.get(1)).get(1);
        assertEquals(row2.x + view.getPen().measureText(words[firstOfSecond]) / 2, row2.clipRight, 0.5f);
        // Rows after the second get no played pass, so each is drawn once.
        for (int r = 2; r < rows.size(); r++) {
            assertEquals(1, withText(canvas, rows.get(r)).size());
        }
    }

    @Test
    public void aWordWiderThanTheViewIsCutInside() {
        String word = "Supercalifragilisticexpialidociouslyspeaking";
        BaseLyricView view = loaded(lyric(new long[] {0}, new String[] {word}));
        // A single word wider than the view must come back as several unplayed pieces that join to
        // the original.
        view.syncLyric2(10);
        List<String> rows = new ArrayList<>();
        for (Text t : draw(view).texts) {
            if (t.rgb == UNPLAYED) {
                rows.add(t.text);
            }
        }
        assertTrue(rows.size() > 1);
        assertEquals(word, String.join("", rows));

        // a long word that reaches the row's target width only at its last character stays whole
        view.setPlayCellBig(false);
        // Passing false as the second argument rebuilds the cells, as
        // textSizeRebuildsTheCellsOnlyWhenAsked shows.
        view.setTextSize(84, false);
        view.setLyricData(lyric(new long[] {0}, new String[] {"aa ", "xxxxxiW", "aaaaaa"}));
        view.syncLyric2(10);
        // The first row appears twice because at 10 ms it is current, once unplayed and once
        // played. The last row appears once.
        assertEquals(List.of("aa xxxxxiW", "aa xxxxxiW", "aaaaaa"), draw(view).texts());
    }

    @Test
    public void languageSwitchesToWhatTheDataHas() {
        LyricData data = threeRows();
        BaseLyricView view = loaded(data);
        // Without translation words, Origin is the only usable language.
        assertEquals(List.of(Language.Origin), view.getCanUseType());

        data.setTranslateWords(new String[][] {{"Hola ", "mundo"}, {"Segunda"}, {"Tercera"}});
        view.setLyricData(data);
        assertEquals(List.of(Language.Origin, Language.Translation), view.getCanUseType());
        float originHeight = view.getCellViewByIndex(0).getCellHeight();
        // Loading a translation alone does not draw it; the view stays in Origin until setLanguage
        // switches it.
        assertTrue(withText(draw(view), "Hola mundo").isEmpty());

        view.setLanguage(Language.Translation);
        // In Translation mode the cell grows to hold the extra line. The next cell starts exactly
        // where this one ends, so cells remain contiguous.
        assertTrue(view.getCellViewByIndex(0).getCellHeight() > originHeight);
        assertEquals(view.getCellViewByIndex(0).getEndPosition(), view.getCellViewByIndex(1).getStartPosition(), 0.01f);
        assertEquals(1, withText(draw(view), "Hola mundo").size());
    }

    @Test
    public void textSizeRebuildsTheCellsOnlyWhenAsked() {
        BaseLyricView view = loaded(threeRows());
        float height = view.getCellViewByIndex(0).getCellHeight();
        // The single-argument call changes the pen size but leaves the built cells at their old
        // height.
        view.setTextSize(60);
        assertEquals(60, view.getPen().getTextSize(), 0);
        assertEquals(height, view.getCellViewByIndex(0).getCellHeight(), 0.01f);
        view.setTextSize(80, false);
        assertTrue(view.getCellViewByIndex(0).getCellHeight() > height);
    }

    @Test
    public void startOffsetFollowsTheMode() {
        BaseLyricView view = loaded(threeRows());
        view.setStartOffsetMode(StartOffsetMode.FIRST);
        assertEquals(0, view.mStartOffset, 0);
        view.setStartOffsetMode(StartOffsetMode.SECOND);
        // SECOND puts the start offset one normal cell height down.
        assertEquals(view.getNormalCellHeight(), view.mStartOffset, 0.01f);
        view.setStartOffsetMode(StartOffsetMode.MIDDLE);
        // MIDDLE centres the first line in the 600-pixel view: 300, minus half a word height,
        // minus half a cell margin.
        assertEquals(HEIGHT / 2f - view.mWordHeight / 2 - view.getCellMargin() / 2, view.mStartOffset, 0.01f);
        // The custom value is set before switching to CUSTOM, and the switch reads it.
        view.setCustomStartOffset(77);
        view.setStartOffsetMode(StartOffsetMode.CUSTOM);
        assertEquals(77, view.mStartOffset, 0);
    }

    @Test
    public void cellRectAndCellColoursAreDrawn() {
        BaseLyricView view = loaded(threeRows());
        // A highlight rectangle on cell 1, a background on row 0 and a front layer on row 2. Each
        // shows up as a drawRect colour.
        view.setCellRect(view.getCellViewByIndex(1), 0x112233);
        view.setCellBgColor(0, 0x445566);
        view.setCellFrontColor(2, 0x778899);
        List<Integer> rects = draw(view).rectColors;
        assertTrue(rects.contains(0x112233));
        assertTrue(rects.contains(0x445566));
        assertTrue(rects.contains(0x778899));

        view.hideCellRect();
        view.removeAllCellBg();
        view.removeAllCellFront();
        // After all three are removed, nothing else in this state draws a rectangle.
        assertTrue(draw(view).rectColors.isEmpty());
    }

    @Test
    public void handedInHeaderAndDrawerDraw() {
        List<String> calls = new ArrayList<>();
        BaseLyricView view = show(new BaseLyricView(RuntimeEnvironment.getApplication()) {
            // Forcing DrawerMode.CUSTOM on every cell routes row drawing to the drawer passed to
            // setDrawer.
            @Override
            public void determineDrawerMode(CellView cellView) {
                cellView.mDrawerMode = DrawerMode.CUSTOM;
            }
        });
        view.setLyricData(threeRows());
        view.setCellHeader(new AbsCellHeader() {
            @Override
            public float getHeight() {
                return 40;
            }

            @Override
            public void onGravityChange(int gravity) {
            }

            @Override
            public void onTextSizeChange(float textSize) {
            }

            @Override
            public void draw(Canvas canvas, float top, BaseLyricView v) {
                calls.add("header " + Math.round(top));
            }
        });
        // Logs each drawer call as the row string plus its needRenderText flag.
        view.setDrawer((canvas, x, y, needRenderText, row, cellData, paint, v, cellView) ->
                calls.add(cellData.getRowString()[row] + " " + needRenderText));
        view.syncLyric2(1200);
        draw(view);
        // The header is drawn first, at the first cell's position minus its 40-pixel height. The
        // rows follow in index order, and only row 0, current at 1200, gets needRenderText true.
        assertEquals(List.of("header " + Math.round(view.getCellLocationInView(0) - 40),
                "Hello world true", "Second row false", "Third one false"), calls);
    }

    @Test
    public void cutIndexAndMaxRowsLimitTheDrawnRange() {
        BaseLyricView view = loaded(threeRows());
        view.syncLyric2(1200);
        draw(view);
        assertEquals(0, view.mStartIndex);
        // With all three rows on screen, the drawn range covers indices 0 to 2.
        assertEquals(2, view.mEndIndex);

        view.setCutIndex(1, 1);
        // Row 1 is not current, so the cut range draws it once.
        assertEquals(List.of("Second row"), draw(view).texts());

        // -1 for both bounds lifts the cut; the max row count of 2 then ends the range at index 1.
        view.setCutIndex(-1, -1);
        view.setMaxRow(2);
        draw(view);
        assertEquals(1, view.mEndIndex);

        // held away from the play cell, the rows counted from the range start are drawn
        String[][] rows = new String[12][];
        long[] begins = new long[12];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new String[] {"Row " + i};
            begins[i] = 1000 * i;
        }
        view.setLyricData(lyric(begins, rows));
        view.syncLyric2(100);
        draw(view);
        // Scrolls so that cell 9's start position becomes the scroll offset.
        view.scrollBy(view.getCellViewByIndex(9).getStartPosition() - view.mScrollOffset, false);
        view.sendAndLockScroll(10_000);
        // row 9 sits at the start offset line; the range starts two rows above it
        assertEquals(List.of("Row 7", "Row 8"), draw(view).texts());
    }

    @Test
    public void aFastScrollTakesOverARunningOneWithoutMovingTheStartOffset() {
        BaseLyricView view = loaded(threeRows());
        view.syncLyric2(1200);
        draw(view);
        float start = view.mStartOffset;
        view.setFastScroll(true);
        view.scrollBy(100, true);
        SystemClock.sleep(20);
        // Advances the running scroll once so mScrollOffset sits between 0 and 100 before the
        // second call.
        view.computeScroll();
        view.scrollBy(150 - view.mScrollOffset, true);
        assertEquals(start, view.mStartOffset, 0.01f);
        SystemClock.sleep(200);
        view.computeScroll();
        assertEquals(150, view.mScrollOffset, 0.01f);
    }

    @Test
    public void atMostHeightCountsMaxLinesWithOneZoomed() {
        // Measured without being shown; only measure runs.
        BaseLyricView view = new BaseLyricView(RuntimeEnvironment.getApplication());
        view.setMaxCellLine(3);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        float normal = view.getNormalCellHeight();
        // With 3 lines under an AT_MOST of 2000: two normal cell heights plus one multiplied by
        // the font scale, truncated to int.
        assertEquals((int) (normal * 2 + normal * view.getFontScale()), view.getMeasuredHeight());
        assertEquals(400, view.getMeasuredWidth());

        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        // A smaller AT_MOST bound caps the result at 100.
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void releaseGoesBackToTheDefaultMessage() {
        BaseLyricView view = loaded(threeRows());
        view.release();
        assertNull(view.getLyricData());
        // Release drops the data but keeps a cell at index 0, which then draws the message set
        // afterwards.
        assertNotNull(view.getCellViewByIndex(0));
        view.setDefaultMsg("nothing");
        assertEquals(List.of("nothing"), draw(view).texts());
    }
}

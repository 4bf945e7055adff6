package com.zaltatro.framework.lyric3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.zaltatro.framework.lyric.ILyricView;
import com.zaltatro.framework.lyric.LyricConstent;
import com.zaltatro.framework.lyric.LyricData;
import com.zaltatro.framework.lyric.loader.language.Language;
import com.zaltatro.framework.lyric2.ISurLyricSync;
import com.zaltatro.framework.lyric2.render.cell.CellUtils;
import com.zaltatro.framework.lyric3.cell.AbsCellHeader;
import com.zaltatro.framework.lyric3.cell.CellRect;
import com.zaltatro.framework.lyric3.cell.CellView;
import com.zaltatro.framework.lyric3.drawer.IDrawer;
import com.zaltatro.framework.lyric3.render.ClipRender;
import com.zaltatro.framework.lyric3.render.IRender;
import com.zaltatro.framework.lyric3.util.DrawerMode;
import com.zaltatro.framework.lyric3.util.StartOffsetMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * State is held in public fields, and drawCell passes this view into the CellView draw calls, so
 * cells and subclasses work from the same fields this class updates.
 */
public class BaseLyricView extends View implements ILyricView,ISurLyricSync{
    //是否开启淡入淡出
    public boolean mFadeMode;
    /**
     * Text drawn by drawDefaultMsg whenever there is no lyric data or no cells, for example after
     * release().
     */
    public String mDefaultMsg;
    public int mDefaultMsgColor;
    private long mScrollStartTime;
    /**
     * Drawing time at which the zoom of mFontBigIndex began; 0 makes the elapsed time far larger
     * than FONT_SCALE_DURATION, so the cell is drawn at full zoom at once.
     */
    private long mFontScaleStartTime;
    /**
     * Target zoom of the playing cell; the same factor also shrinks the wrap width in initCellData
     * and onLayout so zoomed lines still fit the view width.
     */
    private float mFontScale;
    /**
     * Zoom actually applied in setMatrix, which lowers mFontScale when the zoomed content would
     * overflow the cell height.
     */
    private float mScale;
    //cell move
    public Scroller mScroller;
    //渲染器
    public IRender mRender;
    //当前播放的cell是否放大
    public boolean mPlayCellBig;
    //是否需要滚动动画
    public boolean mNeedScrollAnimation;
    //是否需要渲染
    public boolean mNeedRender;
    //touch时是否需要渲染
    public boolean mNeedRenderInTouch;
    //是否展示已经演唱过的文字
    public boolean mShowPlayedColor;
    //当前播放的cell是否使用高亮颜色作为未演唱颜色
    public boolean mShowHighLightPlayColor;
    public int mHighLightPlayColor;
    /**
     * Compared in setTextSize so that setting the same size again does no work.
     */
    public float mTextSize;
    //是否锁定当前播放时间
    public boolean mLockCurrentTime;
    //是second还是center还是first
    public StartOffsetMode mStartOffsetMode;
    //单行文字高度
    public float mWordHeight;
    //play cell index
    public int mCurrentIndex;
    /**
     * Time last given to syncLyric2 or sendAndLockCurrentTime; used by the cell draw calls and for
     * the line-aligned scroll target.
     */
    public long mCurrentPlayTime;
    /**
     * Content y that sits at the start-offset line; a larger value moves the lyrics up on screen.
     */
    public float mScrollOffset;
    public TextPaint mTextPaint;
    public Paint mCommonPaint;
    public LyricData mLyricData;
    public boolean mLyricLoaded;
    /**
     * mStartIndex and mEndIndex form the inclusive range drawAllCell paints; they are recomputed
     * on every draw in drawLyric.
     */
    public int mStartIndex;
    public int mEndIndex;
    /**
     * When true, scrollBy uses FAST_SCROLL_DURATION and lets a new animated scroll replace one
     * still running.
     */
    public boolean mFastScroll;
    public int mPlayFrontColor;
    public int mUnPlayColor;
    public int mPlayedColor;
    /**
     * Screen y of the line the playing cell is aligned to, set by setStartOffset from
     * mStartOffsetMode.
     */
    public float mStartOffset;
    public Matrix mMatrix;
    /**
     * Cell being zoomed, or -1 when zoom is switched off; scaleBigIfNeed restarts the zoom when
     * this differs from mCurrentIndex.
     */
    public int mFontBigIndex;
    public IDrawer mDrawer;
    public CellRect mCellRect;
    //歌词对齐方式
    public int mGravity;
    public int mTouchPlayIndex;
    public int mTouchIndex;
    //自定义scroll start offset 使用
    public float mCustomStartOffset;
    //自定义cellheader
    public AbsCellHeader mCellHeader;
    //register ktv scroll event
    public OnKtvScrollListener mKtvScrollListener;
    //cut range of cells to show, -1 means no cut
    public int mCutStartIndex;
    public int mCutEndIndex;
    //cut start time
    public long mCutStartTime;
    //cut end time
    public long mCutEndTime;
    //最大显示cell数，-1为不限制
    private int mMaxCellNum;
    //最大行数，用于AT_MOST测量，-1为不限制
    private int mMaxCellLine;
    //scan data min index
    public int mMinIndex;
    //scan data max index
    public int mMaxIndex;
    //所有cell，按index存放
    public SparseArray<CellView> mSparseArrayCell;
    /**
     * computeScroll runs this directly once a fling flag is set and no scroll remains; it reports
     * only when its cellView has been assigned.
     */
    public CallSlideStopRunnable mCallSlideStopRunnable;
    //是否处于触摸状态
    public boolean mIsTouching;
    //是否滚动中
    public boolean mScrolling;
    //是否处于拖拽停止
    public boolean mFling;
    //惯性滚动时间
    public float mFlingTime;
    /**
     * Set by sendAndLockScroll and cleared by the Handler; while set, scrollBy does nothing and
     * drawing follows the scroll position instead of the playing cell.
     */
    public boolean mLockScroll;
    public boolean mIsBeingDrag;
    /**
     * Cell under the start-offset line, recomputed in drawLyric while the user is interacting or a
     * scroll is running.
     */
    public int mScrollCurrentIndex;
    public int mScrollIndex;
    /**
     * One DecelerateInterpolator serves both the Scroller's easing and the zoom progress in
     * drawAllCell.
     */
    private Interpolator mDecelerateInterpolator;
    /**
     * Display size, used in the measuring code as the wrap width when the view's own width minus
     * padding is negative.
     */
    public int mScreenWidth;
    public int mScreenHeight;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the view.
     */
    public Handler mUIHandler;
    /**
     * Message codes for mUIHandler; dispatchMessage acts on MSG_UNLOCK_TIME, MSG_PLAY_CELL_BIG and
     * MSG_UNLOCK_SCROLL and ignores the rest.
     */
    public final int MSG_UNLOCK_TIME = 0X123;
    public final int MSG_PLAY_CELL_BIG = 0X124;
    public final int MSG_STOP_FLING = 0X125;
    public final int MSG_UNLOCK_SCROLL = 0X126;
    public final int MSG_FLING_RUNNABLE = 0X127;
    /**
     * Durations in milliseconds for Scroller animations and the zoom-in.
     */
    public final int SCROLL_DURATION = 500;
    public final int FAST_SCROLL_DURATION = 60;
    public final int FONT_SCALE_DURATION = 300;
    public final String DEFAULT_MSG = LyricConstent.defaultMsg;
    //滑动停止回调
    public class CallSlideStopRunnable implements Runnable{
        /**
         * Cell whose begin time is reported to callSlidingStopListener when the fling ends; while
         * null, run() does nothing.
         */
        public CellView cellView;

        @Override
        public void run() {
            if(null != cellView){
                callSlidingStopListener(cellView.getCellBeginTime(),true);
            }
        }
    }
    //callback for ktv lyicview page scroll
    public interface OnKtvScrollListener{
        //report scroll value
        void onScrollChange(float offset);
    }
    public BaseLyricView(Context context) {
        this(context, null);
    }

    public BaseLyricView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Defaults for the late-declared fields are set before init(), and the Handler and stop
     * runnable exist before init() ends with onInit(), so a subclass hook sees a fully built view;
     * onInit runs inside the super constructor, before any subclass field initializers.
     */
    public BaseLyricView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAfterLayout = false;
        mForceLayout = false;
        //是否进行分行展示
        mBreakLine = true;
        //滚动到cell行对齐
        mScrollToCellLine = false;
        mScrollToHead = false;
        //默认不开启无障碍模式
        mHighContrastTextEnable = false;
        //默认行间距为0,歌词间距为50px
        mRowMargin = 0;
        mCellMargin = 50;
        mFontScale = 1.16f;
        mScale = 0;
        mLanguage = Language.Origin;
        // dispatchMessage is overridden instead of handleMessage, so the switch runs for every
        // message sent to this Handler.
        mUIHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                int what = msg.what;

                switch (what) {
                    case MSG_UNLOCK_TIME:
                        mLockCurrentTime = false;
                        break;
                    case MSG_PLAY_CELL_BIG:
                        // The index comes from the message Bundle under "cellIndex"; Bundle.getInt
                        // gives 0 when the key is missing. The zoom is animated and not forced, so
                        // a cell already zoomed is left as is.
                        int index = msg.getData().getInt("cellIndex");
                        playFontBigAnimation(index, true, false, "startFling");
                        break;
                    case MSG_UNLOCK_SCROLL:
                        mLockScroll = false;
                        break;
                    default:
                        break;
                }
            }
        };
        mCallSlideStopRunnable = new CallSlideStopRunnable();
        init();
    }
    /**
     * The cut applies only when both ends are set. mMaxCellNum then counts from the range start,
     * e.g. start 4 and max 3 give end 6, and never lifts the end past the cut or the last index.
     */
    private void checkLimit() {
        if (mCutEndIndex != -1 && mCutStartIndex != -1) {
            //cut index part
            if (mStartIndex < mCutStartIndex)
                mStartIndex = mCutStartIndex;
            if (mEndIndex > mCutEndIndex)
                mEndIndex = mCutEndIndex;
        }
        if (mMaxCellNum != -1) {
            mEndIndex = Math.min(mEndIndex, mStartIndex + mMaxCellNum -1);
        }
    }
    public void setDrawer(IDrawer drawer) {
        this.mDrawer = drawer;
    }
    /**
     * Gives every cell the same height and re-stacks positions from 0, walking keys 0..size-1; the
     * running start is truncated to int each step, so a height of 80.5 yields starts 0, 80 and
     * 160.
     */
    public void setCellHeight(float cellHeight) {
        if (!mLyricLoaded || mSparseArrayCell == null || mSparseArrayCell.size() <= 0) {
            return;
        }
        int startPosition = 0;
        for (int i = 0; i < mSparseArrayCell.size(); i++) {
            CellView cellView = mSparseArrayCell.get(i);
            if(cellView != null){
                cellView.setCellHeight(cellHeight);
                cellView.setStartPositionAndEndPosition(startPosition, startPosition + cellHeight);
                startPosition = (int) (cellView.getCellHeight() + startPosition);
            }
        }
    }
    //set cellrect with CellView
    public void setCellRect(CellView cellView, int color) {
        // The rect takes the cell's current content positions; it does not follow later
        // re-measuring until set again.
        mCellRect.setColor(color);
        mCellRect.setStartAndEndPosition(cellView.getStartPosition(), cellView.getEndPosition());
    }
    //set cellrect with start and end position
    public void setCellRect(float startPosition,float endPosition, int color) {
        mCellRect.setColor(color);
        mCellRect.setStartAndEndPosition(startPosition,endPosition);
    }

    public void clearCellRect() {
        mCellRect.clear();
    }

    /**
     * Only the visibility flag changes, so hasCellRect turns false and drawing stops while
     * positions and colour are kept.
     */
    public void hideCellRect() {
        if (mCellRect != null) {
            mCellRect.isVisible = false;
        }
    }

    //update cutting part
    public void setCutIndex(int startIndex, int endIndex) {
        mCutStartIndex = startIndex;
        mCutEndIndex = endIndex;
    }
    /**
     * Read by getNormalCellHeight at once, but cell heights only change when cells are measured
     * again in initCellData or onLayout.
     */
    public void setCellMargin(float cellMargin) {
        mCellMargin = cellMargin;
    }
    public void setRowMargin(float rowMargin) {
        mRowMargin = rowMargin;
    }
    /**
     * Caps how many cells checkLimit lets drawLyric paint, counted from mStartIndex; -1 means no
     * cap.
     */
    public void setMaxRow(int max) {
        this.mMaxCellNum = max;
    }
    /**
     * Only used by onMeasure under an AT_MOST height spec, so it needs a new measure pass to take
     * effect.
     */
    public void setMaxCellLine(int max) {
        this.mMaxCellLine = max;
    }
    public void setGravity(int gravity) {
        this.mGravity = gravity;
        if(mCellHeader != null){
            mCellHeader.onGravityChange(gravity);
        }
    }
    /**
     * Passes true, so cells keep their old layout; use the two-argument form with false to rebuild
     * them.
     */
    public void setTextSize(float textSize) {
        this.setTextSize(textSize,
                true);
    }
    //设置当前滚动偏移
    public void setScrollOffset(float offset) {
        if (freezeScroll())
            return;
        // With scroll-to-head on and a header taller than 0, any offset at or above the top is
        // pinned to minus the header height so the header shows above the first cell; a header of
        // 120 turns an offset of -30 into -120.
        if (mScrollToHead && offset <= 0 && hasCellHeader()) {
            mScrollOffset = -mCellHeader.getHeight();
        } else {
            mScrollOffset = offset;
        }
    }
    /**
     * An unchanged size returns before any work; otherwise the paint, mWordHeight and the header
     * are updated, and with skipCellUpdate false the cells are rebuilt, recoloured and the offset
     * snapped back to the playing cell.
     */
    public void setTextSize(float textSize,boolean skipCellUpdate) {
        if (mTextSize == textSize) {
            return;
        }

        // The paint must get the new size first because CellUtils.getWordHeight measures from this
        // paint.
        mTextPaint.setTextSize(textSize);
        mWordHeight = CellUtils.getWordHeight(mTextPaint);
        mTextSize = textSize;

        if(mCellHeader != null){
            mCellHeader.onTextSizeChange(textSize);
        }
        if(!skipCellUpdate){
            // initCellData recreates all cells, which measures them only if a layout has already
            // happened, and initCellInfo then pushes the stored colours into the new cells.
            initCellData();
            initCellInfo();
            updateScrollOffsetByCurrentIndex();
        }
    }
    /**
     * Snaps mScrollOffset to the playing cell's top, or to the line playing at mCurrentPlayTime
     * when mScrollToCellLine is set, but only when no scroll, drag, fling, lock or touch is
     * active; drawLyric calls it on every draw.
     */
    private void updateScrollOffsetByCurrentIndex() {
        if(!updateScrollOffset())
            return;
        // A -1 index from findIndexByTime is treated as cell 0.
        int index = mCurrentIndex < 0 ? 0 : mCurrentIndex;
        CellView cellView = mSparseArrayCell.get(index);
        if (cellView == null)
            return;
        float position = mScrollToCellLine ?
                cellView.getCellLineStartPosition(mCurrentPlayTime) : cellView.getStartPosition();
        float preOffset = mScrollOffset;
        setScrollOffset(position);
        // The listener gets old minus new, so moving the offset from 100 to 250 reports -150.
        callOnScrollChangeListener(preOffset - mScrollOffset);
    }

    @Override
    public void resetRowIndex() {
    }

    //test and return if computeOffset
    public boolean updateScrollOffset() {
        // True only when nothing else owns the scroll position, which is when automatic offset
        // updates may run.
        return !mScrolling && !mIsBeingDrag
                && !mFling && !mLockScroll && !mIsTouching;
    }

    /**
     * A header of height 0 counts as absent for drawing and for the scroll-to-head pin.
     */
    private boolean hasCellHeader() {
        return mCellHeader != null && mCellHeader.getHeight() > 0;
    }
    @Override
    public void setDefaultMsg(String defaultMsg) {
        mDefaultMsg = defaultMsg;
    }
    public void setDefaultMsgColor(int defaultMsgColor) {
        this.mDefaultMsgColor = defaultMsgColor;
    }
    public void setHighLightPlayColor(int color) {
        this.mHighLightPlayColor = color;
    }

    public void setFastScroll(boolean fastScroll) {
        this.mFastScroll = fastScroll;
    }

    public void setScrollToCellLine(boolean scrollToCellLine) {
        mScrollToCellLine = scrollToCellLine;
    }

    public void setScrollToHead(boolean scrollToHead) {
        mScrollToHead = scrollToHead;
    }

    /**
     * The argument is a delta added to the current offset: at once with animate false, through
     * the scroller with animate true. Scroll locking blocks both.
     */
    public void scrollBy(float offset, boolean animate) {
        if (mLockScroll) {
            return;
        }
        if (!animate) {
            float preOffset = mScrollOffset;
            setScrollOffset(mScrollOffset + offset);
            callOnScrollChangeListener(preOffset - mScrollOffset);
            invalidateSafe();
            return;
        }

        // A zero delta does nothing, and while a normal-speed scroll runs further requests are
        // dropped; fast-scroll mode falls through and replaces the running animation.
        if (offset == 0 || (mScrolling && !mFastScroll)) {
            return;
        }
        // To interrupt a running scroll, the animation is aborted. The new scroll then starts
        // from the current mScrollOffset, truncated to int by the Scroller.
        if (!mScroller.isFinished()) {
            mScrolling = false;
            mScroller.abortAnimation();
        }
        mScrolling = true;
        // Scroller works in ints, so both start and delta are truncated: a delta of 0.6 passes the
        // zero check but animates by 0.
        mScroller.startScroll(0, (int) mScrollOffset, 0, (int) offset,
                mFastScroll ? FAST_SCROLL_DURATION : SCROLL_DURATION);
        invalidateSafe();
    }

    /**
     * The onScrollMove hook fires for any existing cell, but scrollBy only runs when the cell's
     * delay time exceeds 500; otherwise the next idle draw moves the offset straight to the cell
     * through updateScrollOffsetByCurrentIndex.
     */
    public void scrollToCellIndex(int playIndex) {
        CellView cellView = mSparseArrayCell.get(playIndex);
        if (cellView == null)
            return;
        float delta = mScrollToCellLine ?
                cellView.getCellLineStartPosition(mCurrentPlayTime) : cellView.getStartPosition();
        onScrollMove(cellView.getCellBeginTime());
        if (cellView.getCellDelayTime() > 500) {
            scrollBy( delta - mScrollOffset, isNeedScrollAnimation());
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScrolling) {
            mScroller.computeScrollOffset();
            float preOffset = mScrollOffset;
            mScrolling = !mScroller.isFinished();
            setScrollOffset(mScroller.getCurrY());
            callOnScrollChangeListener(preOffset - mScrollOffset);
            ViewCompat.postInvalidateOnAnimation(this);
        }
        // A fling flag set elsewhere is cleared here once the scroll is over, and the stop
        // callback runs once per fling.
        if (mFling && !mScrolling) {
            mFling = false;
            if (mCallSlideStopRunnable != null) {
                mCallSlideStopRunnable.run();
            }
        }
    }

    /**
     * Searches forward from the current index first, then checks past the end of the last cell,
     * then searches backward, and returns -1 when no cell's begin..end range holds the time. With
     * begins 0, 1000, 2000 and current index 2, time 500 misses the forward pass and the last-cell
     * check, then the backward pass returns 0.
     */
    public int findIndexByTime(long currentTime) {
        int startIndex = mCurrentIndex;
        if (startIndex < 0) {
            startIndex = 0;
        }
        // Clamping happens before the empty check; with no cells startIndex becomes -1, but the
        // next test returns 0 first.
        if (startIndex >= mSparseArrayCell.size()) {
            startIndex = mSparseArrayCell.size() - 1;
        }
        if (mSparseArrayCell.size() == 0) {
            return 0;
        }
        // Any time at or before the first begin time maps to cell 0.
        if (currentTime <= mSparseArrayCell.get(0).getCellBeginTime()) {
            return 0;
        }
        for (int i = startIndex; i < mSparseArrayCell.size(); i++) {
            CellView cellView = mSparseArrayCell.get(i);
            if(cellView == null){
                continue;
            }
            if (cellView.getCellBeginTime() <= currentTime
                    && currentTime < cellView.getCellEndTime()) {
                return i;
            } else {
                continue;
            }
        }
        // Past the real end of the last cell the last index is returned without a backward search.
        if (currentTime >= mSparseArrayCell.get(mSparseArrayCell.size() - 1).getCellRealEndTime()) {
            return mSparseArrayCell.size() - 1;
        }
        for (int i = startIndex; i >= 0; i--) {
            CellView cellView = mSparseArrayCell.get(i);
            if(cellView == null){
                continue;
            }
            if (cellView.getCellBeginTime() <= currentTime
                    && currentTime < cellView.getCellEndTime()) {
                return i;
            } else {
                continue;
            }

        }
        // syncLyric2 stores -1 as mCurrentIndex; updateScrollOffsetByCurrentIndex then scrolls to
        // cell 0 and drawAllCell marks no cell as playing.
        return -1;
    }

    @Override
    public void syncLyric2(long currentPlayTime) {
        // Updates are dropped while sendAndLockCurrentTime holds the time, before lyric data is
        // loaded, or with no cells.
        if (!mLyricLoaded || mLyricData == null || mLockCurrentTime || mSparseArrayCell.size() <= 0) {
            return;
        }
        mCurrentPlayTime = currentPlayTime;
        int playIndex = findIndexByTime(currentPlayTime);
        if (!mScrolling && !mIsTouching && !mIsBeingDrag) {
            // For the same playing cell on API 21 and above only its strip is repainted: start
            // 300, start offset 100 and scroll 250 give top 150, and a cell height of 90 gives
            // bottom 240.
            if (mCurrentIndex >= 0 && mCurrentIndex == playIndex) {
                if (Build.VERSION.SDK_INT < 21) {
                    invalidateSafe();
                } else {
                    //同一句歌词时只刷新该cell所在区域
                    CellView cellView = mSparseArrayCell.get(playIndex);
                    int top = (int) (cellView.getStartPosition() + mStartOffset - mScrollOffset);
                    int bottom = (int) (cellView.getCellHeight() + top);
                    invalidateSafe(0, top, getWidth(), bottom);
                }
            } else {
                invalidateSafe();
            }
            // The default scrolls toward the new playing cell; this runs only when no scroll,
            // touch or drag is active.
            handleScrollWhenSycn(playIndex);
        }
        // The index is stored even during touch or drag, so the first idle draw afterwards snaps
        // to the latest cell.
        mCurrentIndex = playIndex;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // release() clears mLyricData, so after it the default message is drawn even though cells
        // remain.
        if (mLyricData != null && mSparseArrayCell.size() > 0) {
            drawLyric(canvas);
        } else {
            drawDefaultMsg(canvas);
        }
    }

    /**
     * Under high contrast, white replaces the stored message colour for good.
     */
    public void drawDefaultMsg(Canvas canvas) {
        if (isHighContrastTextEnable()) {
            mDefaultMsgColor = Color.WHITE;
        }
        mTextPaint.setColor(mDefaultMsgColor);
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // The baseline is the view's vertical centre minus half of ascent plus descent; ascent -40
        // and descent 10 put it 15 px below the centre. Gravities other than CENTER and LEFT draw
        // no message.
        if (mGravity == Gravity.CENTER) {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            if (fontMetrics != null) {
                canvas.drawText(mDefaultMsg, getWidth() / 2,
                        getHeight() / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2f, mTextPaint);
            }
        } else if (mGravity == Gravity.LEFT) {
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            if (fontMetrics != null) {
                canvas.drawText(mDefaultMsg, getPaddingLeft(),
                        getHeight() / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2f, mTextPaint);
            }
        }
    }

    /**
     * When idle, the start offset and visible range are taken around the playing cell; the offset
     * is then snapped, the zoom started if the playing cell changed, and during any interaction
     * the range is taken again around the cell under the start-offset line before the cut and cap
     * are applied.
     */
    public void drawLyric(Canvas canvas) {
        if (!mScrolling && !mIsBeingDrag && !mFling) {
            setStartOffset();
            mStartIndex = findStartIndex(mCurrentIndex);
            mEndIndex = findEndIndex(mCurrentIndex);
        }

        updateScrollOffsetByCurrentIndex();
        if (!mIsTouching && !mFling) {
            scaleBigIfNeed();
        }
        if (mIsTouching || mIsBeingDrag || mScrolling || mFling || mLockScroll) {
            // The start-offset line is the y the playing cell sits at, so the cell found there
            // acts as the playing cell while the user scrolls.
            mScrollCurrentIndex = findIndexByPosition(0, mStartOffset);

            mStartIndex = findStartIndex(mScrollCurrentIndex);
            mEndIndex = findEndIndex(mScrollCurrentIndex);
        }
        checkLimit();
        drawCellRect(canvas);
        drawAllCell(canvas);
    }
    /**
     * tmpStart holds the content y of the cell being drawn, starting at the height of all cells
     * before startIndex: startIndex 0 gives 0 because cell -1 is missing, and startIndex 1 gives
     * the end position of cell 0.
     */
    private void drawAllCell(Canvas canvas) {
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        int startIndex = mStartIndex;
        int endIndex = mEndIndex;
        float tmpStart = getContentHeightByIndex(0, startIndex - 1);
        // The header is placed just above the first cell drawn in this pass.
        drawCellHeader(canvas, tmpStart + mStartOffset - mScrollOffset);
        for (int j = startIndex; j <= endIndex; j++) {
            canvas.save();
			CellView cellView = mSparseArrayCell.get(j);
			if (cellView == null) {
                continue;
			}

            boolean drawPlay = j == mCurrentIndex;
			// Zoom progress is elapsed drawing time over 300 ms, clamped to 0..1 and eased: 150 ms
			// gives 0.5, which the decelerate curve turns into 0.75.
			if (mFontBigIndex == j && mPlayCellBig) {
				float scale = ((getDrawingTime() - mFontScaleStartTime)
						* 1.0f / FONT_SCALE_DURATION);
				scale = scale >= 1.0f?1.0f:scale;
				scale = scale <= 0.0f?0.0f:scale;
				float interpolatorScale = mDecelerateInterpolator.getInterpolation(
                        scale);
	            // The pivot sits at the vertical middle of the cell and horizontally at the
	            // centre, left padding or right padding edge, so zoomed text grows away from its
	            // aligned edge.
	            if (mGravity == Gravity.CENTER) {
	                float pivotX = getWidth() / 2;
                    float pivotY = mStartOffset + tmpStart - mScrollOffset + cellView.getCellHeight() / 2f;
	                setMatrix(cellView, pivotX,
	                        pivotY,
	                        interpolatorScale);
	            } else if (mGravity == Gravity.LEFT) {
	            	float pivotX = getPaddingLeft();
                    float pivotY = mStartOffset + tmpStart - mScrollOffset + cellView.getCellHeight() / 2f;
	            	setMatrix(cellView, pivotX,
	            			pivotY,
	                        interpolatorScale);
	            } else if (mGravity == Gravity.RIGHT) {
	                float pivotX = getWidth() - getPaddingRight();
                    float pivotY = mStartOffset + tmpStart - mScrollOffset + cellView.getCellHeight() / 2f;
	                setMatrix(cellView, pivotX,
	                		pivotY,
	                        interpolatorScale);
	            }
				canvas.concat(mMatrix);
    		}
            // Screen y of the cell top, used by the colour fills and drawCell.
            float top = mStartOffset + tmpStart - mScrollOffset;
            // The front colour fill is painted before the text; the background fill further down
            // is painted after drawCell, on top of it.
            if (cellView.mNeedFrontColor) {
                drawCellRectColor(canvas, getPaddingLeft(), top, getWidth() - getPaddingRight(), top + cellView.getCellHeight(),
                        cellView.mFrontColor);
            }
            // These colour overrides last only for this drawCell call; the lines after it put back
            // the view-wide colours so later cells and frames start from them.
            if (drawPlay && mShowHighLightPlayColor) {
                cellView.mUnPlayColor = mHighLightPlayColor;
            }
            if (isCustomColor()) {
                cellView.mPlayedColor = getPlayedColor(cellView);
                cellView.mUnPlayColor = getUnPlayColor(cellView);
                cellView.mPlayFrontColor = getPlayFrontColor(cellView);
            }
            if (isHighContrastTextEnable()) {
                cellView.mPlayedColor = Color.WHITE;
                cellView.mUnPlayColor = Color.WHITE;
            }
            // Alpha falls with distance from the start-offset line: in a 1000 px high view a cell
            // 250 px away gets 255 × 0.75 = 191.
            if (mFadeMode) {
                cellView.mAlpha = getAlphaByOffset(tmpStart - mScrollOffset);
            }
            determineDrawerMode(cellView);
            drawCell(canvas, cellView, top, drawPlay);
            if (isCustomColor()) {
                cellView.mPlayedColor = mPlayedColor;
                cellView.mUnPlayColor = mUnPlayColor;
                cellView.mPlayFrontColor = mPlayFrontColor;
            }
            // The shared text paint is reset to opaque so the next cell and the default message do
            // not inherit this cell's fade.
            if (mFadeMode) {
                cellView.mAlpha = 255;
                getPen().setAlpha(255);
            }
            if (drawPlay && mShowHighLightPlayColor) {
                cellView.mUnPlayColor = mUnPlayColor;
            }
            if (cellView.mNeedBgColor) {
                drawCellRectColor(canvas, getPaddingLeft(), top, getWidth() - getPaddingRight(), top + cellView.getCellHeight(),
                        cellView.mBgColor);
            }
            canvas.restore();
            // Called after restore, so the hook draws on a canvas without this cell's zoom matrix.
            onCellDraw(canvas,cellView,tmpStart + mStartOffset - mScrollOffset);
            tmpStart += cellView.getCellHeight();
        }
    }

    /**
     * Example: offset 400 in a 800 px high view gives 255 × 0.5 = 127 after truncation.
     */
    private int getAlphaByOffset(float offset) {
        return (int) (255 * (1 - Math.abs(offset) / getHeight()));
    }

    /**
     * The zoom is capped so content does not exceed the cell height: content 100 in a cell of 110
     * caps 1.16 to 1.1, and at progress 0.5 the applied factor is (1.1 - 1) × 0.5 + 1 = 1.05.
     */
    private void setMatrix(CellView cellView, float pivotX, float pivotY,
            float interpolatorScale) {
        mScale = mFontScale;
        //缩放后内容不能超过cell高度
        if (cellView.getCellContentHeight() * mScale > cellView.getCellHeight()) {
            mScale = cellView.getCellHeight() / cellView.getCellContentHeight();
        }
        mMatrix.reset();
        // Translate to the pivot, scale, then translate back, so the pivot point stays fixed on
        // screen while the cell grows around it.
        mMatrix.preTranslate(-pivotX, -pivotY);
        mMatrix.postScale((mScale - 1) * interpolatorScale + 1, (mScale - 1) * interpolatorScale + 1);
        mMatrix.postTranslate(pivotX, pivotY);
    }

    /**
     * Starts an animated zoom when playback has moved to a new cell; drawLyric skips this while
     * touching or flinging.
     */
    private void scaleBigIfNeed() {
        if (mPlayCellBig && mFontBigIndex != mCurrentIndex) {
            playFontBigAnimation(mCurrentIndex, true, false, "scaleBigIfNeed");
        }
    }

    // decide the DrawerMode of current cell
    public void determineDrawerMode(CellView cellView) {
        if (isLyricSplited()) {
            cellView.mDrawerMode = DrawerMode.NORMAL;
        } else {
            cellView.mDrawerMode = DrawerMode.MARQUEE;
        }
    }

    public void drawCell(Canvas canvas, CellView cellView, float top, boolean drawPlay) {
        switch (cellView.mDrawerMode) {
        case MARQUEE :
            cellView.drawMarquee(canvas,  getPaddingLeft(), getPaddingRight(), top,
                    mCurrentPlayTime, this, drawPlay);
            break;
        case NORMAL:
            cellView.draw(canvas,  getPaddingLeft(), getPaddingRight(), top,
                    mCurrentPlayTime, this, drawPlay);
            break;
        case CUSTOM:
            cellView.drawCustom(canvas,  getPaddingLeft(), getPaddingRight(), top,
                    mCurrentPlayTime, this, drawPlay, mDrawer);
            break;
        default:
            cellView.draw(canvas,  getPaddingLeft(), getPaddingRight(), top,
                    mCurrentPlayTime, this, drawPlay);
            break;

        }

    }

    /**
     * True when line breaking is on, no drag is active and the cell's text bottom below the given
     * top falls more than 2 px past the view height.
     */
    public boolean filterCellShow(float top, CellView cellView) {
        return breakLine() && !isBeingDrag() && isOverView(top, cellView);
    }

    /**
     * Runs as the last step of init(), from inside the constructor.
     */
    public void onInit() {};

    /**
     * Empty hook with per-row drawing details; nothing in this class calls it.
     */
    public void onRowDraw(Canvas canvas, CellView cellView, int lineIndex, int startLineIndex, float nextLineTop, float top){

    }

    public void onCellDraw(Canvas canvas, CellView cellView, float top){

    }

    /**
     * Called with a cell's begin time when a fling ends; empty here.
     */
    public void callSlidingStopListener(long time,boolean isEnd){

    }

    /**
     * Receives the same old-minus-new delta as OnKtvScrollListener on every offset change.
     */
    public void handleScrollMove(float delta){

    }

    public void handleScrollWhenSycn(int playIndex){
        scrollToCellIndex(playIndex);
    }

    /**
     * Dereferences mCellRect without a null check; init() creates it.
     */
    public float getCellRectHeight() {
        return mCellRect.getCellRectHeight();
    }

    public boolean hasCellRect() {
        if (mCellRect != null && mCellRect.getCellRectHeight() > 0 && mCellRect.isVisible) {
            return true;
        }
        return false;
    }

    /**
     * Screen y of the rect top, using the same transform as the cells.
     */
    public float getCellRectLocationInView() {
        return mCellRect.getStartPosition() + mStartOffset - mScrollOffset;
    }

    /**
     * Returns 0 for a missing index, which cannot be told apart from a cell whose top sits at the
     * view top.
     */
    public float getCellLocationInView(int index){
        CellView cellView = mSparseArrayCell.get(index);
        if(cellView != null){
            return cellView.getStartPosition() + mStartOffset - mScrollOffset;
        }else{
            return 0;
        }
    }

    /**
     * Returns the live array that drawing and measuring use.
     */
    public SparseArray<CellView> getAllCellView() {
        return mSparseArrayCell;
    }

    public CellView getCellViewByIndex(int index) {
        if (mSparseArrayCell == null || mSparseArrayCell.size() == 0) {
            return null;
        }
        return mSparseArrayCell.get(index);
    }

    /**
     * Linear scan from cell 0; a cell matches when the time is at or after its begin and before
     * either its end or its real end.
     */
    public CellView getCellViewByTime(long time) {
        if (mSparseArrayCell == null || mSparseArrayCell.size() == 0) {
            return null;
        }
        for (int i = 0; i < mSparseArrayCell.size(); i++) {
            CellView cellView = mSparseArrayCell.get(i);
            if (cellView != null && cellView.getCellBeginTime() <= time
                    && (time < cellView.getCellRealEndTime() || time < cellView.getCellEndTime())) {
                return cellView;
            }
        }
        return null;
    }

    public int getCellViewCount() {
        return mSparseArrayCell.size();
    }

    /**
     * The third argument is the content width, not a right edge.
     */
    private void drawCellRect(Canvas canvas) {
        if(hasCellRect()){
            float top = mCellRect.getStartPosition() + mStartOffset - mScrollOffset;
            mCellRect.draw(canvas,  getPaddingLeft(), top, getWidth() - getPaddingLeft() - getPaddingRight(), mCommonPaint);
        }
    }

    private void drawCellHeader(Canvas canvas, float top) {
        if (hasCellHeader()) {
            mCellHeader.draw(canvas, top - mCellHeader.getHeight(),this);
        }
    }

    private void drawCellRectColor(Canvas canvas, float left, float top, float right, float bottom, int color){
        mCommonPaint.setColor(color);
        canvas.drawRect(left,top, right, bottom, mCommonPaint);
    }

    /**
     * finishIndex 0 returns the end of cell 0 whatever startIndex is; otherwise the span from the
     * start of startIndex to the end of finishIndex, or 0 when either cell is missing.
     */
    public float getContentHeightByIndex(int startIndex, int finishIndex) {
        if (finishIndex == 0) {
            return mSparseArrayCell.get(0).getEndPosition();
        }
        CellView startCell = mSparseArrayCell.get(startIndex);
        CellView endCell = mSparseArrayCell.get(finishIndex);
        if (startCell == null || endCell == null) {
            return 0;
        }
        return endCell.getEndPosition() - startCell.getStartPosition();
    }



    /**
     * Paints are built first because mWordHeight is measured from mTextPaint after its size is
     * set, and onInit runs last so subclasses see every default.
     */
    private void init() {
        mCommonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCommonPaint.setColor(Color.parseColor("#ff2312"));

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(Color.WHITE);

        mPlayFrontColor = Color.parseColor("#ff2312");
        mUnPlayColor = Color.parseColor("#23ddee");
        mPlayedColor = Color.parseColor("#e3eedd");
        mDefaultMsgColor = Color.WHITE;
        mScrolling = false;
        mIsTouching = false;
        mLyricLoaded = false;
        mFastScroll = false;
        mPlayCellBig = true;
        mNeedRender = true;
        mNeedRenderInTouch = false;
        mShowPlayedColor = false;
        mLockCurrentTime = false;
        mNeedScrollAnimation = true;
        mShowHighLightPlayColor = false;
        mFling = false;
        mFadeMode = true;
        mLockScroll = false;

        // Setting mTextSize directly makes a later setTextSize(42) return early.
        mTextSize = 42;
        mDefaultMsg = DEFAULT_MSG;

        mScrollIndex = -1;
        mFontBigIndex = 0;

        mCutStartIndex = -1;
        mCutEndIndex = -1;

        mMaxCellNum = -1;
        mMaxCellLine = -1;

        mMinIndex = -1;
        mMaxIndex = -1;

        mCutStartTime = -1L;
        mCutEndTime = -1L;
        mGravity = Gravity.CENTER;

        mTextPaint.setTextSize(mTextSize);
        mWordHeight = CellUtils.getWordHeight(mTextPaint);

        mSparseArrayCell = new SparseArray<CellView>();

        mDecelerateInterpolator = new DecelerateInterpolator();
        mScroller = new Scroller(getContext(), mDecelerateInterpolator);

        mRender = new ClipRender();

        mCellRect = new CellRect();
        mMatrix = new Matrix();

        mStartOffsetMode = StartOffsetMode.SECOND;

        // Read once at construction; later changes to the system setting are not picked up.
        this.mHighContrastTextEnable = isHighContrastTextEnable(getContext());    //是否启用了“高对比度文字”选项
        // Display size falls back to a width of 480 if the window service lookup fails; the height
        // then stays 0.
        try {
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            this.mScreenWidth = windowManager.getDefaultDisplay().getWidth();
            this.mScreenHeight=  windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            this.mScreenWidth = 480;
        }
        onInit();
    }

    //call on when cell measure complete;
    public void onAfterCellMeasure(){

    }

    /**
     * Rebuilds every cell from the lyric arrays with key i; a row's end time is the next row's
     * begin time and the last row ends at Integer.MAX_VALUE, and positions are measured only if a
     * layout has already run.
     */
    private void initCellData() {
        mSparseArrayCell.clear();
        if (mLyricData == null) {
            return;
        }
        String[][] words = mLyricData.getWords();
        String[][] translateWords = mLyricData.getTranslateWords();
        String[][] transliterationWords = mLyricData.getTransliterationWords();
        long[] rowDelayTimes = mLyricData.getRowDelayTime();
        long[] rowBeginTimes = mLyricData.getRowBeginTime();
        long[][] wordBeginTimes = mLyricData.getWordBeginTime();
        long[][] wordDelayTimes = mLyricData.getWordDelayTime();
        float startY = 0;
        float endY = 0;
        int screenwidth = getWidth()-getPaddingLeft()-getPaddingRight();
        if(screenwidth < 0){
            screenwidth = this.mScreenWidth ;
        }
        // With zoom on, the wrap width is divided by mFontScale so a zoomed line still fits: 1160
        // px becomes 1000 px.
        float wordViewWidth = (mPlayCellBig ? screenwidth/mFontScale :screenwidth);
        for (int i = 0; i < words.length; i++) {
            String[] translateWord = null;
            String[] transliterationWord = null;
            if (translateWords != null && i < translateWords.length) {
                translateWord = translateWords[i];
            }
            if (transliterationWords != null && i < transliterationWords.length) {
                transliterationWord = transliterationWords[i];
            }
            final long endTime = (i < (words.length - 1))?rowBeginTimes[i+1]:Integer.MAX_VALUE;
            CellView cellView = new CellView(words[i], translateWord,
                    transliterationWord, rowDelayTimes[i], rowBeginTimes[i],
                    endTime,wordBeginTimes[i], wordDelayTimes[i], mTextPaint,mLanguage);
            cellView.index = i;
            cellView.mTextRender = mRender;
            cellView.isSplited = isLyricSplited();
            mSparseArrayCell.put(i, cellView);
            if(mAfterLayout){
                //上下各留一半cell间距
                cellView.setData(mCellMargin / 2, mCellMargin / 2,
                        mRowMargin, wordViewWidth, screenwidth,
                        getWidth());
                endY = startY + cellView.getCellHeight();
                cellView.setStartPositionAndEndPosition(startY,endY);
                startY = endY;
            }
        }
        long cutEndTime = mCutEndTime;
        long cutStartTime = mCutStartTime;
        // A cut from 0 to Integer.MAX_VALUE spans the whole song and clears the cut; with both
        // times set they become indexes; any other pair leaves the cut indexes unchanged.
        if (cutEndTime == Integer.MAX_VALUE && cutStartTime == 0) {
            setCutIndex(-1, -1);
        } else if (cutEndTime != -1 && cutStartTime != -1) {
            setCutIndex(findCutIndexByStartTime(cutStartTime),
                    findCutIndexByEndTime(cutEndTime));
        }
    }
    /**
     * Finds the cell whose begin time equals the given time exactly; with no exact match the
     * result is 0, or the last index if the time is at or past the last cell's real end.
     */
    public int findCutIndexByStartTime(long lastStartTime) {
        if (mSparseArrayCell.size() <= 0) {
            return -1;
        }
        int index = 0;
        boolean flag = false;
        for (int i = 0; i < mSparseArrayCell.size(); i++) {
            CellView cellView = mSparseArrayCell.get(i);
            if (cellView.getCellBeginTime() == lastStartTime
                    && lastStartTime < cellView.getCellRealEndTime()) {
                index = i;
                flag = true;
                break;
            } else {
                continue;
            }
        }
        if (!flag) {
            if (lastStartTime > mSparseArrayCell.get(0).getCellBeginTime()) {
                index = 0;
            }
            if (lastStartTime >= mSparseArrayCell.get(mSparseArrayCell.size() - 1).getCellRealEndTime()) {
                index = mSparseArrayCell.size() - 1;
            }

        }

        return index;

    }
    /**
     * Finds the first cell with begin < time and time at or before its end or real end; with no
     * match the result is 0, or the last index past the last cell's real end.
     */
    public int findCutIndexByEndTime(long lastEndTime) {
        if (mSparseArrayCell.size() <= 0) {
            return -1;
        }
        int index = 0;
        boolean flag = false;
        for (int i = 0; i < mSparseArrayCell.size(); i++) {
            CellView cellView = mSparseArrayCell.get(i);
            if (cellView.getCellBeginTime() < lastEndTime
                    && (lastEndTime <= cellView.getCellEndTime() || lastEndTime <= cellView
                            .getCellRealEndTime())) {
                index = i;
                flag = true;
                break;
            } else {
                continue;
            }
        }
        if (!flag) {
            if (lastEndTime > mSparseArrayCell.get(0).getCellBeginTime()) {
                index = 0;
            }
            if (lastEndTime >= mSparseArrayCell.get(mSparseArrayCell.size() - 1).getCellRealEndTime()) {
                index = mSparseArrayCell.size() - 1;
            }

        }

        return index;
    }

    @Override
    public void setLyricData(LyricData lyricData) {
        setInternalLyricData(lyricData);
    }
    /**
     * mLyricLoaded is set before the cells are built so the colour setters in initCellInfo push
     * colours into the new cells; the scan range then spans all cells.
     */
    private void setInternalLyricData(LyricData lyricData){
        mLyricData = lyricData;
        mLyricLoaded = true;
        initCellData();
        initCellInfo();
        if(mAfterLayout){
            onAfterCellMeasure();
        }
        mMinIndex = 0;
        mMaxIndex = mSparseArrayCell.size() -1;
    }

    /**
     * Reapplies the stored view-wide colours to freshly built cells.
     */
    private void initCellInfo() {
        setPlayFrontColor(mPlayFrontColor);
        setPlayedColor(mPlayedColor);
        setNotPlayColor(mUnPlayColor);
    }

    @Override
    public LyricData getLyricData() {
        return mLyricData;
    }

    /**
     * Marks the cell so drawAllCell fills its band with this colour after drawing its text; a
     * missing index is ignored.
     */
    public void setCellBgColor(int index, int bgColor) {
        CellView cellView = mSparseArrayCell.get(index);
        if (cellView != null) {
            cellView.mNeedBgColor = true;
            cellView.mBgColor = bgColor;
        }
    }

    public void removeCellBgColor(int index) {
        CellView cellView = mSparseArrayCell.get(index);
        if (cellView != null) {
            cellView.mNeedBgColor = false;
        }
    }

    public void removeAllCellBg() {
        for (int i = 0; i < mSparseArrayCell.size(); i++) {
            removeCellBgColor(i);
        }
    }
    public void setCellFrontColor(int index, int frontColor) {
        CellView cellView = mSparseArrayCell.get(index);
        if (cellView != null) {
            cellView.mNeedFrontColor = true;
            cellView.mFrontColor = frontColor;
        }
    }

    /**
     * Each cell is asked to grow its content height; start and end positions are not reassigned
     * here.
     */
    public void addExtraContentHeight(float cellHeightAdd) {
        if (!mLyricLoaded || mSparseArrayCell == null || mSparseArrayCell.size() <= 0) {
            return;
        }

        for (int i = 0; i < mSparseArrayCell.size(); i++) {
            CellView cellView = mSparseArrayCell.get(i);
            if(cellView != null){
                cellView.addExtraContentHeight(cellHeightAdd);
            }
        }
    }

    public void removeCellFrontColor(int index) {
        CellView cellView = mSparseArrayCell.get(index);
        if (cellView != null) {
            cellView.mNeedFrontColor = false;
        }
    }

    public void removeAllCellFront() {
        for (int i = 0; i < mSparseArrayCell.size(); i++) {
            removeCellFrontColor(i);
        }
    }

    @Override
    public float getTextSize() {
        return mTextSize;
    }

    public float getCellMargin() {
        return mCellMargin;
    }

    public float getRowMargin() {
        return mRowMargin;
    }

    /**
     * A second language adds a second text line plus the row margin: word height 50 and cell
     * margin 50 give 100 for the original and 150 with translation when the row margin is 0.
     */
    public float getNormalCellHeight() {
        if(mLanguage != Language.Origin){
            return  mWordHeight *2 + mCellMargin + mRowMargin;
        }
        return mWordHeight + mCellMargin;
    }

    @Override
    public void release() {
        mLyricLoaded = false;
        mLyricData = null;
        invalidateSafe();
    }

    @Override
    public void refresh() {
        invalidateSafe();
    }

    @Override
    public Paint getPen() {
        return mTextPaint;
    }

    public float getFontScale() {
        return mFontScale;
    }

    public int getGravity() {
        return mGravity;
    }

    public int getCurrentIndex() {
        return this.mCurrentIndex;
    }

    @Override
    public String getCurrentLyrics(){
        return null;
    }


    public void setOnKtvScrollListener(OnKtvScrollListener onKtvScrollListener) {
        this.mKtvScrollListener = onKtvScrollListener;
    }

    /**
     * Old minus new offset, so scrolling forward through the lyrics reports a negative delta.
     */
    public void callOnScrollChangeListener(float delta){
        if(mKtvScrollListener != null){
            mKtvScrollListener.onScrollChange(delta);
        }
        handleScrollMove(delta);
    }

    /**
     * MIDDLE centres the first text line: height 800, word height 50 and margin 50 give 400 - 25 -
     * 25 = 350. SECOND leaves room for one normal cell above the playing one.
     */
    private void setStartOffset() {
        if (mStartOffsetMode == StartOffsetMode.FIRST) {
            this.mStartOffset = 0 + getLyricPaddingTop();
        } else if (mStartOffsetMode == StartOffsetMode.SECOND) {
            this.mStartOffset = getNormalCellHeight() + getLyricPaddingTop();
        } else if (mStartOffsetMode == StartOffsetMode.MIDDLE) {
            this.mStartOffset = (getHeight() / 2) - (mWordHeight / 2)
                    - (mCellMargin / 2) + getLyricPaddingTop();
        } else if (mStartOffsetMode == StartOffsetMode.CUSTOM) {
            this.mStartOffset = mCustomStartOffset;
        }
    }

    /**
     * Walks up from startIndex, subtracting heights from the start offset until y drops below 0,
     * and returns that index. With offset 150, heights 100 and startIndex 3, y goes 150, 50, -50,
     * so cell 1, partly above the top, is first; an offset of 0 returns the index itself.
     */
    public int findStartIndex(int startIndex) {
        if (this.mStartOffset == 0) {
            if (startIndex < 0) {
                startIndex = 0;
            }
            return startIndex;
        }
        int index = 0;
        if (startIndex < 0) {
            startIndex = 0;
        }
        float startY = this.mStartOffset;
        if (startIndex > 0) {
            for (int i = startIndex; i > 0; i--) {
                if(startY < 0){
                    index = i;
                    break;
                }
                CellView vh = this.mSparseArrayCell.get(i);
                startY = startY - vh.getCellHeight();
            }
        }

        return index;
    }
    /**
     * Adds heights from the start offset downward and returns the first index whose top is at or
     * below the view bottom, or the last index. With height 400, offset 150, heights 100 and
     * startIndex 3 the tops run 150, 250, 350, 450, so 6 is returned.
     */
    public int findEndIndex(int startIndex) {
        int endIndex = mSparseArrayCell.size() - 1;
        if (startIndex < 0) {
            startIndex = 0;
        }
        float startY = mStartOffset;
        for (int i = startIndex; i < mSparseArrayCell.size(); i++) {
            if(startY >= getHeight()){
                endIndex = i;
                break;
            }
            CellView vh = mSparseArrayCell.get(i);
            startY = startY + vh.getCellHeight();
        }
        return endIndex;

    }

    /**
     * Compares the cell's text bottom, measured from the given top, with the view height plus a 2
     * px tolerance.
     */
    public boolean isOverView(float viewHeight,CellView cell){
        return (cell.getLineHeightCutDescent() + viewHeight) > getHeight() + 2;
    }

    /**
     * Positions are rebuilt by summing heights from cell 0 instead of reading stored positions;
     * touchX is not used, and -1 means the y falls between or below all cells.
     */
    public int findExactIndexByPosition(float touchX, float touchY){
        int findIndex = -1;
        float cellTop = 0;
        //find cell view with touch event
        for (int i = 0; i < mSparseArrayCell.size(); i++) {
            CellView cellView = mSparseArrayCell.get(i);
            if (cellTop + mStartOffset - mScrollOffset <= touchY
                    && touchY < (cellView.getCellHeight() + cellTop + mStartOffset - mScrollOffset)) {
                findIndex = i;
                break;
            }
            cellTop =cellTop + cellView.getCellHeight();

        }
        return findIndex;
    }

    /**
     * A y above cell 0 maps to 0 and a y below every cell maps to the last index, so the result is
     * in range whenever cells exist.
     */
    public int findIndexByPosition(float touchX, float touchY) {
        int findIndex = mSparseArrayCell.size() - 1;
        if (touchY < mStartOffset - mScrollOffset) {
            findIndex = 0;
        } else {
            findIndex = findExactIndexByPosition(touchX,touchY);
            if(findIndex < 0){
                findIndex = mSparseArrayCell.size() - 1;
            }
        }
        return findIndex;
    }

    /**
     * force restarts the zoom even on the same cell; animate false stores a start time of 0 so the
     * cell is drawn fully zoomed at once. With zoom off the index becomes -1 so no cell is scaled.
     */
    public void playFontBigAnimation(int playCellIndex, boolean animate, boolean force, String from){
        if (!mPlayCellBig) {
            mFontBigIndex = -1;
            return;
        }
        if (!force && mFontBigIndex == playCellIndex){
            return;
        }
        mFontBigIndex = playCellIndex;
        if(animate){
            mFontScaleStartTime = getDrawingTime();
        }else{
            mFontScaleStartTime = 0;
        }
    }
    //invalidate in main thread safe
    public void invalidateSafe(){
        if(isUIThread()){
            invalidate();
        }else{
            postInvalidate();
        }
    }
    //invalidate in main thread safe
    public void invalidateSafe(int l, int t, int r, int b){
        if(isUIThread()){
            invalidate(l, t, r, b);
        }else{
            postInvalidate(l, t, r, b);
        }
    }

    // 获取自定义getPlayedColor
    public int getPlayedColor(CellView cellView) {
        return mPlayedColor;
    }
    // 获取自定义getUnPlayColor
    public int getUnPlayColor(CellView cellView) {
        return mUnPlayColor;
    }
    // 获取自定义getPlayFrontColor
    public int getPlayFrontColor(CellView cellView) {
        return mPlayFrontColor;
    }

    /**
     * The colour is stored before the loaded check so cells built later receive it through
     * initCellInfo.
     */
    public void setNotPlayColor(int unPlayColor) {
        mUnPlayColor = unPlayColor;
        if (!mLyricLoaded || mSparseArrayCell == null || mSparseArrayCell.size() <= 0) {
            return;
        }

        for (int i = 0; i < mSparseArrayCell.size(); i++) {
            CellView cellView = mSparseArrayCell.get(i);
            if(cellView != null){
                cellView.mUnPlayColor = unPlayColor;
            }
        }
    }

    public void setPlayedColor(int playedColor) {
        mPlayedColor = playedColor;
        if (!mLyricLoaded || mSparseArrayCell == null || mSparseArrayCell.size() <= 0) {
            return;
        }

        for (int i = 0; i < mSparseArrayCell.size(); i++) {
            CellView cellView = mSparseArrayCell.get(i);
            if(cellView != null){
                cellView.mPlayedColor = playedColor;
            }
        }
    }

    public void setPlayFrontColor(int playFrontColor) {
        mPlayFrontColor = playFrontColor;
        if (!mLyricLoaded || mSparseArrayCell == null || mSparseArrayCell.size() <= 0) {
            return;
        }

        for (int i = 0; i < mSparseArrayCell.size(); i++) {
            CellView cellView = mSparseArrayCell.get(i);
            if(cellView != null){
                cellView.mPlayFrontColor = playFrontColor;
            }
        }
    }

    /**
     * 判断触摸位置是否落在歌词区域。
     */
    public boolean isInCellView(float yPosition, int index) {
        // Both edges are inclusive and positions are truncated to int, so a y on the shared border
        // of two cells matches both.
        CellView cellView = mSparseArrayCell.get(index);
        if (cellView == null) {
            return false;
        }
        int top = (int) (cellView.getStartPosition() + mStartOffset - mScrollOffset);
        int bottom = (int) (cellView.getCellHeight() + top);
        if (top <= yPosition && yPosition <= bottom) {
            return true;
        }
        return false;
    }

    /**
     * Sets the time and index at once and blocks syncLyric2 until the delay passes; a repeat call
     * drops the pending unlock and restarts the delay. No redraw is requested here.
     */
    public void sendAndLockCurrentTime(long currentTime, long delay) {
        if (currentTime < 0)
            throw new IllegalArgumentException("currentPlayTime can not be below 0");
        this.mCurrentPlayTime = currentTime;
        this.mCurrentIndex = findIndexByTime(currentTime);

        this.mLockCurrentTime = true;

        mUIHandler.removeMessages(MSG_UNLOCK_TIME);
        mUIHandler.sendEmptyMessageDelayed(MSG_UNLOCK_TIME, delay);
    }

    /**
     * While locked, scrollBy is ignored and drawing follows the scroll position; a repeat call
     * restarts the delay.
     */
    public void sendAndLockScroll(long delay) {
        this.mLockScroll = true;
        mUIHandler.removeMessages(MSG_UNLOCK_SCROLL);
        mUIHandler.sendEmptyMessageDelayed(MSG_UNLOCK_SCROLL, delay);
    }

    /**
     * Added to the start offset in the FIRST, SECOND and MIDDLE modes; 0 here.
     */
    public int getLyricPaddingTop() {
        return 0;
    }

    public void setNeedScrollAnimation(boolean enable) {
        mNeedScrollAnimation = enable;
    }

    public boolean isNeedScrollAnimation() {
        return mNeedScrollAnimation;
    }

    public boolean isPlayCellBig() {
        return mPlayCellBig;
    }

    public void setPlayCellBig(boolean playCellBig) {
        this.mPlayCellBig = playCellBig;
    }
    public boolean isShowPlayedColor() {
        return mShowPlayedColor;
    }

    public void setShowPlayedColor(boolean showPlayedColor) {
        this.mShowPlayedColor = showPlayedColor;
    }

    public boolean isNeedRender() {
        return mNeedRender;
    }

    /**
     * True when rendering during touch is enabled or when no touch is active.
     */
    public boolean isNeedRenderInTouch() {
        return !isNotNeedRenderInTouch();
    }

    public void setNeedRenderInTouch(boolean enable) {
        this.mNeedRenderInTouch = enable;
    }

    public boolean isNotNeedRenderInTouch() {
        if (mNeedRenderInTouch) {
            return false;
        }
        return mIsTouching;
    }

    public void setNeedRender(boolean needRender) {
        this.mNeedRender = needRender;
    }

    @Override
    public float getContentWidth() {
        return 0;
    }

    @Override
    public float getRowHeight() {
        return 0;
    }

    @Override
    public boolean isLyrViewShown() {

        return this.isShown();
    }

    /**
     * Fixed to true here, which gives cells the NORMAL drawer mode and sets their isSplited flag.
     */
    @Override
    public boolean isLyricSplited() {
        return true;
    }

    public boolean isBeingDrag(){
        return mIsBeingDrag;
    }

    /**
     * Applied at once; idle draws also recompute the offset from this mode.
     */
    public void setStartOffsetMode(StartOffsetMode mode) {
        mStartOffsetMode = mode;
        setStartOffset();
    }

    public boolean breakLine() {
        return mBreakLine;
    }

    public void setBreakLine(boolean breakLine) {
        this.mBreakLine = breakLine;
    }

    public void setShowHighLightPlayColor(boolean enable) {
        this.mShowHighLightPlayColor = enable;
    }

    @Override
    public boolean isLyricLoaded() {
        return mLyricLoaded;
    }

    /**
     * Used only in CUSTOM mode, on the next setStartOffset call or idle draw.
     */
    public void setCustomStartOffset(float mCustomStartOffset) {
        this.mCustomStartOffset = mCustomStartOffset;
    }
    /**
     * The header is not told the current gravity or text size here; it only hears of later changes
     * through setGravity and setTextSize.
     */
    public void setCellHeader(AbsCellHeader cellHeader) {
        this.mCellHeader = cellHeader;
    }

    public boolean isFadeMode() {
        return mFadeMode;
    }
    public void setFadeMode(boolean fadeMode) {
        this.mFadeMode = fadeMode;
    }

    public boolean isScrolling(){
        return this.mScrolling;
    }

    public boolean isInTouch() {
        return mIsTouching;
    }

    public boolean isInFling() {
        return mFling;
    }

    //没有实现
    public  boolean freezeScroll(){
        return false;
    }

    public boolean isCustomColor() {
        return false;
    }

    public boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    //boolean check whether cellview is calculated
    private boolean mAfterLayout;
    //boolean set whether cellview is re calculate in layout
    private boolean mForceLayout;
    //是否分行展示，默认true
    private boolean mBreakLine;
    //是否滚动歌词需要cell对齐
    private boolean mScrollToCellLine;
    //是否滚动到Header
    private boolean mScrollToHead;

    /**
     * 是否支持“高对比度文字”无障碍功能
     */
    private boolean mHighContrastTextEnable;

    //行间距和歌词间距
    public float mRowMargin;
    /**
     * Cell margin is split half above and half below each cell's text when cells are measured.
     */
    public float mCellMargin;

    /**
     * 当前显示的语言类型
     */
    public Language mLanguage;
    /**
     * 下次layout时强制重新测量cell
     */
    public void makeForceLayout(){
        // Does not request a layout itself; cells are measured again on the next onLayout.
        mForceLayout = true;
    }
    /**
     * The start offset is recomputed first because the SECOND and MIDDLE modes depend on the
     * language through getNormalCellHeight; cells are then re-heighted and re-stacked from 0
     * before the offset is snapped to the playing cell.
     */
    public void setLanguage(Language language) {
        if (mLanguage == language)
            return;
        mLanguage = language;
        setStartOffset();
        if (!mLyricLoaded || mSparseArrayCell == null || mSparseArrayCell.size() <= 0) {
            return;
        }
        float startY = 0;
        float endY = 0;
        for (int i = 0; i < mSparseArrayCell.size(); i++) {
            CellView cellView = mSparseArrayCell.get(i);
            if(cellView != null){
                cellView.language = language;
                cellView.updateCellHeightByLanguage();
                endY = startY + cellView.getCellHeight();
                cellView.setStartPositionAndEndPosition(startY,endY);
                startY = endY;
            }
        }
        updateScrollOffsetByCurrentIndex();
        onAfterCellMeasure();
    }

    /**
     * Receives the begin time of the cell scrollToCellIndex is moving to; empty here.
     */
    public void onScrollMove(long startTime){

    }

    /**
     * The accessibility query is made by reflection; any failure or a non-Boolean result yields
     * false.
     */
    private boolean isHighContrastTextEnable(Context context) {

        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (null == accessibilityManager) {
            return false;
        }

        try {
            Method isHighTextContrastEnabledMethod = accessibilityManager.getClass().getDeclaredMethod("isHighTextContrastEnabled");
            if (null != isHighTextContrastEnabledMethod) {
                isHighTextContrastEnabledMethod.setAccessible(true);
                Object result = isHighTextContrastEnabledMethod.invoke(accessibilityManager);
                if (result instanceof Boolean) {
                    return (Boolean) result;
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isHighContrastTextEnable() {
        return this.mHighContrastTextEnable;
    }

    /**
     * Origin is listed first and always; translation and transliteration follow only when the
     * lyric data holds those arrays.
     */
    public List<Language> getCanUseType() {
        List<Language> type = new ArrayList<Language>(3);
        type.add(Language.Origin);
        if (mLyricData != null) {
            if (mLyricData.getTranslateWords() != null) {
                type.add(Language.Translation);
            }
            if (mLyricData.getTransliterationWords() != null) {
                type.add(Language.Transliteration);
            }
        }
        return type;
    }

    /**
     * 重置所有CellView数据，用于窗口大小变化等操作
     */
    private void resetCellData() {
        if(!mLyricLoaded || mSparseArrayCell.size() <= 0){
            return;
        }
        String[][] words = mLyricData.getWords();
        String[][] translateWords = mLyricData.getTranslateWords();
        String[][] transliterationWords = mLyricData.getTransliterationWords();
        long[] rowBeginTimes = mLyricData.getRowBeginTime();
        long[][] wordBeginTimes = mLyricData.getWordBeginTime();
        long[][] wordDelayTimes = mLyricData.getWordDelayTime();
        for (int i = 0; i < words.length; i++) {
            CellView cellView = mSparseArrayCell.get(i);
            if(cellView == null){
                continue;
            }

            String[] rowWords = words[i];
            String[] translateWord = null;
            String[] transliterationWord = null;
            if (translateWords != null && i < translateWords.length) {
                translateWord = translateWords[i];
            }
            if (transliterationWords != null && i < transliterationWords.length) {
                transliterationWord = transliterationWords[i];
            }
            cellView.setCellData(rowWords, translateWord,
                    transliterationWord, rowBeginTimes[i],wordBeginTimes[i], wordDelayTimes[i]);

        }

    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.AT_MOST  && mMaxCellLine > 0){
            int height = (int) (getNormalCellHeight() * mMaxCellLine);
            if(isPlayCellBig()){
                height = (int) (getNormalCellHeight() * (mMaxCellLine-1) + getNormalCellHeight() * mFontScale);
            }
            setMeasuredDimension(widthMeasureSpec,MeasureSpec.makeMeasureSpec(Math.min(height, heightSize), MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);
        if((!mAfterLayout || mForceLayout) && mLyricLoaded && mSparseArrayCell.size() > 0 ){ //首次layout或强制layout时重新测量cell
            float startY = 0;
            float endY = 0;
            int screenwidth = getWidth()-getPaddingLeft()-getPaddingRight();
            if(screenwidth < 0){
                screenwidth = this.mScreenWidth ;
            }
            // Same wrap width rule as initCellData, so both measuring paths give identical cell
            // heights.
            float wordViewWidth = (mPlayCellBig ? screenwidth/mFontScale :screenwidth);
            //重置cell数据
            resetCellData();
            for (int i = 0; i < mSparseArrayCell.size(); i++) {
                CellView cellView = mSparseArrayCell.get(i);
                cellView.setData(mCellMargin/2, mCellMargin/2,
                        mRowMargin, wordViewWidth,screenwidth,getWidth());
                endY = startY + cellView.getCellHeight();
                cellView.setStartPositionAndEndPosition(startY, endY);
                startY = endY;
            }
            onAfterCellMeasure();
        }
        mAfterLayout = true;
        mForceLayout = false;

    }
}

/*
 * Turns touch input into lyric dragging, flinging, clicks and long presses on top of the base
 * lyric view. onTouchEvent routes each action: down records the start point, stops a running fling
 * and arms a delayed long-press check; move starts a drag once vertical travel passes the touch
 * slop, then shifts the scroll offset by the clamped delta; up either starts a fling from the
 * tracked velocity or snaps to the touched line, and reset then clears the gesture state. The
 * active pointer id, last touch point, drag flag and velocity tracker are shared by these steps
 * and last for one gesture only. Listeners get slide start, move and stop times, and the line
 * index for clicks.
 */
package com.zaltatro.framework.lyric3;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.zaltatro.framework.lyric3.cell.CellView;

/**
 * 支持手势滑动
 */
public class EventLyricView extends BaseLyricView {
	private ViewConfiguration mViewConfiguration;
	/**
	 * mActivePointerId is the pointer whose motion drives the drag and velocity; reset sets it to
	 * -1.
	 */
	private int mActivePointerId, mOldActivePointerId;
	private VelocityTracker mVelocityTracker;

	// returned by ViewConfiguration.getScaledMinimumFlingVelocity().
	private float mMinimumVelocity;
	/**
	 * Not a velocity in use: it is passed as the scroller's minimum Y bound in startFling, and
	 * onInit sets it to 0.
	 */
	private float mMinFlingVelocity;
	/**
	 * Set in onTouchUp to the last cell's end position and used both as the velocity cap and as
	 * the scroller's maximum Y bound.
	 */
	private float mMaxFlingVelocity;
	/**
	 * -1 means no limit on that side; set through setTopAndBottomScrollRange.
	 */
	private int mTopScrollRange;
	private int mBottomScrollRange;
	private float mTouchSlop;
	private int mTouchDownX, mTouchDownY;
	private int mOldTouchX, mOldTouchY;
	/**
	 * mDeltaY is the finger's vertical travel since the last handled move; the offset moves by its
	 * negative, so dragging down lowers the offset.
	 */
	private int mDeltaY, mDeltaX;
	private boolean mMultiFinger;
	private boolean mCanTouch;
	private boolean mCanFling;
	private boolean mCanSlide;
	/**
	 * Set when a long click was handled, so the following up does not also fire a click.
	 */
	private boolean mHasPerformedLongPress;
	private CheckForLongPress mPendingCheckForLongPress;

	private OnKtvLyricClickListener mOnKtvLyricClickListener;
	private OnKtvLyricSlidingListener mOnKtvLyricSlidingListener;

	public EventLyricView(Context context) {
		this(context, null);
	}

	public EventLyricView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EventLyricView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void addMovement(MotionEvent event) {
		if (null != mVelocityTracker) {
			mVelocityTracker.addMovement(event);
		}
	}

	/**
	 * The runnable is posted after the long-press timeout minus delayOffset; onTouchDown passes
	 * the tap timeout. One runnable is reused and its point overwritten, and nothing is posted
	 * unless the view is both clickable and long-clickable.
	 */
	private void checkForLongClick(int delayOffset, float x, float y) {
		if (isClickable() && isLongClickable()) {
			mHasPerformedLongPress = false;

			if (mPendingCheckForLongPress == null) {
				mPendingCheckForLongPress = new CheckForLongPress();
			}
			mPendingCheckForLongPress.x = x;
			mPendingCheckForLongPress.y = y;
			postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout() - delayOffset);
		}
	}

	private void checkMultiFinger(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			mMultiFinger = true;
		} else {
			mMultiFinger = false;
		}
	}

	/**
	 * Clamps mDeltaY so the new offset (mScrollOffset - mDeltaY) stays inside the set ranges. Top
	 * example: offset 100, top range 50, baseOffset 0, mDeltaY 200 gives 100 - 200 + 50 = -50,
	 * below 0, so mDeltaY becomes 150 and the offset stops at -50. The bottom limit is baseOffset
	 * + bottom range - one normal cell height.
	 */
	private void checkScrollRange() {
		if (mTopScrollRange == -1 && mBottomScrollRange == -1)
			return;

		if (mTopScrollRange != -1) {
			float baseOffset = 0;
			if (mCutStartIndex > 0) {
				baseOffset = getContentHeightByIndex(0, mCutStartIndex - 1);// 第一行要保证显示完整
			}

			if (mScrollOffset - mDeltaY + mTopScrollRange < baseOffset) {
				mDeltaY = (int) (mScrollOffset + mTopScrollRange - baseOffset);
			}
		}

		if (mBottomScrollRange != -1) {
			float scrollRemainHeight = mScrollOffset - mDeltaY;
			float baseOffset = 0;
			if (mCutEndIndex > -1) {
				// Bottom base is the content height through the cut end line, or the last cell's
				// end position when no cut end is set.
				baseOffset = getContentHeightByIndex(0, mCutEndIndex);
			} else {
				baseOffset = mSparseArrayCell.get(mSparseArrayCell.size() - 1).getEndPosition();
			}

			if (scrollRemainHeight > baseOffset + mBottomScrollRange - getNormalCellHeight()) {
				mDeltaY = (int) (mScrollOffset - baseOffset - mBottomScrollRange + getNormalCellHeight() - 1);
			}
		}
	}

	private int findIndexByFlingFinalY(float flingFinalY) {
		int startIndex = 0, endIndex = mSparseArrayCell.size() - 1, index = -1;
		float stepValue = 0;
		if ((stepValue = mStartOffset - flingFinalY) > 0) {
			index = startIndex;
		} else {
			stepValue = 0;
			for (int i = 0; i < mSparseArrayCell.size(); i++) {
				CellView cellView = mSparseArrayCell.get(i);
				float oldstepValue = stepValue;
				stepValue += cellView.getCellHeight();
				if (oldstepValue - flingFinalY <= 0 && stepValue - flingFinalY > 0) {
					index = i;
					break;
				}
			}
			if (index == -1)
				index = endIndex;
		}
		return index;
	}

	private void handleClickOnTouchDown(MotionEvent event) {
		int tapTimeout = ViewConfiguration.getTapTimeout();
		checkForLongClick(tapTimeout, event.getX(), event.getY());
	}

	private void handleClickOnTouchUp(MotionEvent event) {
		// A click fires only when the gesture never became a drag and no long press was handled.
		if (!mIsBeingDrag && !mHasPerformedLongPress && isClickable()) {
			removeLongPressCallback();
			performLyricClick(event.getX(), event.getY());
		}
	}

	/**
	 * When the scroller is still moving and a fling is in progress, the line under the scroller's
	 * current Y is passed to the slide-stop runnable and run at once. The listener thus hears a
	 * stop even when a new touch cuts the fling short, and only then is the animation aborted.
	 */
	private void initTouchInfo(MotionEvent event) {
		mTouchDownX = (int) event.getX();
		mTouchDownY = (int) event.getY();
		mOldTouchX = mTouchDownX;
		mOldTouchY = mTouchDownY;
		mIsTouching = true;

		mActivePointerId = mOldActivePointerId = MotionEventCompat.getPointerId(event, 0);

		// A new tracker per gesture; reset recycles it after up or cancel.
		mVelocityTracker = VelocityTracker.obtain();
		mUIHandler.removeMessages(MSG_PLAY_CELL_BIG);
		if (!mScroller.isFinished()) {
			if (isInFling()) {
				mFling = false;
				if (mCallSlideStopRunnable != null) {
					int currentFlingFinalY = mScroller.getCurrY();
					int index = findIndexByFlingFinalY(currentFlingFinalY);
					CellView cellView = mSparseArrayCell.get(index);
					if (null != cellView) {
						mCallSlideStopRunnable.cellView = cellView;
					}
					mCallSlideStopRunnable.run();
				}
			}
			mScroller.abortAnimation();
			mScrolling = false;
		}
	}

	/**
	 * When the tracked finger lifts, tracking moves to the other of the first two pointers and the
	 * last point is reset to that finger's position, so the next move does not jump.
	 */
	private void onSecondaryPointerUp(MotionEvent event) {
		final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		final int pointerId = event.getPointerId(pointerIndex);
		if (pointerId == mActivePointerId) {
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			mOldTouchX = (int) (MotionEventCompat.getX(event, newPointerIndex));
			mOldTouchY = (int) (MotionEventCompat.getY(event, newPointerIndex));

			mActivePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
		}
	}

	private void onTouchDown(MotionEvent event) {
		initTouchInfo(event);
		handleTouchDown(event);
	}

	/**
	 * If the tracked pointer is gone, pointer 0 is adopted and this event is skipped. Until the
	 * drag starts mOldTouchY stays at the down point, so the slop is measured from there; the drag
	 * starts only when vertical travel is larger than the slop and larger than horizontal travel.
	 */
	private void onTouchMove(MotionEvent event) {
		final int pointerIndex = MotionEventCompat.findPointerIndex(event, mActivePointerId);
		if (pointerIndex == -1) {
			mActivePointerId = MotionEventCompat.getPointerId(event, 0);
			return;
		}

		int currentY = mMultiFinger ? (int) MotionEventCompat.getY(event, pointerIndex) : (int) event.getY();
		int currentX = mMultiFinger ? (int) MotionEventCompat.getX(event, pointerIndex) : (int) event.getX();
		final int deltaY = currentY - mOldTouchY;
		final int deltaX = currentX - mOldTouchX;
		if (!mIsBeingDrag && Math.abs(deltaY) > mTouchSlop && Math.abs(deltaY) > Math.abs(deltaX)) {
			// Once dragging, the parent may no longer intercept, so a scrolling container does not
			// take the gesture.
			requestDisallowInterceptTouchEvent(true);
			if (mOnKtvLyricSlidingListener != null) {
				mOnKtvLyricSlidingListener.onSlidingStart();
			}
			mIsBeingDrag = true;
		}

		if (mIsBeingDrag) {
			mDeltaY = deltaY;
			mOldTouchY = currentY;
			mOldTouchX = currentX;
			startDrag();
			invalidate();
		}
		// The subclass hook runs on every move, dragging or not.
		handleTouchMove(event);
	}

	private void onTouchUp(MotionEvent event) {
		handleTouchUp(event);
		if (mIsBeingDrag && canFling() && mVelocityTracker != null) {
			// Velocity is in pixels per second because of the 1000 ms unit, capped at the
			// content's end position.
			mMaxFlingVelocity = mSparseArrayCell.get(mSparseArrayCell.size() - 1).getEndPosition();
			mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
			final int initialVelocity = (int) mVelocityTracker.getYVelocity(mActivePointerId);
			if (Math.abs(initialVelocity) > mMinimumVelocity) {
				mFling = true;
				// Returning here skips the snap below; the line to report was chosen in
				// startFling.
				startFling((int) mScrollOffset, initialVelocity);
				return;
			}
		}

		// Without a fling the offset scrolls so the touched line's start sits at the current
		// offset, and the stop is reported with fling false. By default the time is then locked to
		// that line's begin time for 500 ms.
		if (mIsBeingDrag) {
			CellView cellView = mSparseArrayCell.get(mTouchPlayIndex);
			if (cellView != null) {
				callSlidingStopListener(cellView.getCellBeginTime(), false);
				scrollBy(mSparseArrayCell.get(mTouchPlayIndex).getStartPosition() - mScrollOffset, isNeedScrollAnimation());
				if (isNeedLockTimeInBeingDrag()) {
					sendAndLockCurrentTime(cellView.getCellBeginTime(), 500L);
				}
			}
		}
	}

	private void removeLongPressCallback() {
		if (mPendingCheckForLongPress != null) {
			removeCallbacks(mPendingCheckForLongPress);
		}
	}

	private void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		final ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallowIntercept);
		}
	}

	/**
	 * Runs after up and cancel so that no drag flag, pointer id, tracker or pending long press
	 * carries into the next gesture.
	 */
	private void reset() {
		requestDisallowInterceptTouchEvent(false);
		mTouchDownX = mTouchDownY = mDeltaY = mDeltaX = mOldTouchX = mOldTouchY = 0;
		mMultiFinger = mIsBeingDrag = mIsTouching = mHasPerformedLongPress = false;
		mActivePointerId = -1;
		if (null != mVelocityTracker) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		removeLongPressCallback();
	}

	/**
	 * The clamp must run before the offset changes. The listener gets the signed amount actually
	 * moved. The touched line is the one at mStartOffset plus half a word height and half a cell
	 * margin, kept inside the cut range when one is set.
	 */
	private void startDrag() {
		checkScrollRange();
		float oldOffset = mScrollOffset;
		setScrollOffset(mScrollOffset - mDeltaY);
		callOnScrollChangeListener(oldOffset - mScrollOffset);
		mTouchPlayIndex = findIndexByPosition(0, (mStartOffset + mWordHeight / 2) + mCellMargin / 2);
		if (mCutStartIndex != -1 && mTouchPlayIndex < mCutStartIndex) {
			mTouchPlayIndex = mCutStartIndex;
		}
		if (mCutEndIndex != -1 && mTouchPlayIndex > mCutEndIndex) {
			mTouchPlayIndex = mCutEndIndex;
		}

		if (isNeedPlayCellBigOnDrag()) {
			playFontBigAnimation(mTouchPlayIndex, true, false, "startDrag");
		}

		if (mOnKtvLyricSlidingListener != null) {
			CellView cellView = mSparseArrayCell.get(mTouchPlayIndex);
			if (cellView != null) {
				mOnKtvLyricSlidingListener.onSlidingMove(cellView.getCellBeginTime());
			}
		}
	}

	/**
	 * 调用滑动结束接口
	 * 
	 * @param cellBeginTime
	 */
	@Override
	public void callSlidingStopListener(long cellBeginTime, boolean fling) {
		if (mOnKtvLyricSlidingListener != null) {
			mOnKtvLyricSlidingListener.onSlidingStop(cellBeginTime, fling);
		}
	}

	/**
	 * 是否可以惯性滑动
	 */
	public boolean canFling() {
		// Fling is off by default (onInit) and also needs touch to be enabled.
		return mCanFling && mCanTouch;
	}

	/**
	 * 是否可以上下拉动
	 */
	public boolean canSlide() {
		return mCanSlide && mCanTouch;
	}

	/**
	 * 是否可以拉动歌词。需要注意的是，当LyricData的值为空的情况，无法拉动歌词
	 */
	public boolean canTouch() {
		// Returns false when no lyric data is loaded or there are no cells, whatever setCanTouch
		// was given.
		if (mLyricData == null || !mLyricLoaded || mSparseArrayCell == null || mSparseArrayCell.size() <= 0) {
			return false;
		} else {
			return mCanTouch;
		}
	}

	@Override
	public void onInit() {
		super.onInit();
		mViewConfiguration = ViewConfiguration.get(getContext());
		mTouchSlop = mViewConfiguration.getScaledTouchSlop();
		mMinimumVelocity = mViewConfiguration.getScaledMinimumFlingVelocity();
		mMinFlingVelocity = 0;

		mCanTouch = true;
		mCanSlide = true;
		mCanFling = false;

		mHasPerformedLongPress = false;
		mTopScrollRange = mBottomScrollRange = -1;
	}

	@Override
	public void onScrollMove(long updateTime) {
		if (mOnKtvLyricSlidingListener != null) {
			mOnKtvLyricSlidingListener.onSlidingMove(updateTime);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With touch or slide disabled, events get only the default View handling.
		if (!canTouch() || !canSlide()) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(event);
			addMovement(event);
			handleClickOnTouchDown(event);
			// Returning true on down claims the gesture, so the later events of it reach this
			// view.
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A new finger becomes the tracked pointer, and its point becomes the base for the
			// next delta.
			mOldActivePointerId = mActivePointerId;
			mActivePointerId = MotionEventCompat.getPointerId(event, event.getActionIndex());
			mOldTouchY = (int) (MotionEventCompat.getY(event, event.getActionIndex()));
			mOldTouchX = (int) (MotionEventCompat.getX(event, event.getActionIndex()));
			checkMultiFinger(event);
			addMovement(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event);
			addMovement(event);
			return true;
		case MotionEvent.ACTION_UP:
			// onTouchUp runs before the click check so that mIsBeingDrag still describes this
			// gesture; reset must come last because it clears those flags.
			onTouchUp(event);
			addMovement(event);
			handleClickOnTouchUp(event);
			reset();
			return true;
		case MotionEventCompat.ACTION_POINTER_UP:
			onSecondaryPointerUp(event);
			checkMultiFinger(event);
			addMovement(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel ends the gesture like up, but without a click.
			onTouchUp(event);
			addMovement(event);
			reset();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 处理点击事件
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean performLyricClick(float x, float y) {
		// The standard click listener runs first. The lyric listener is called only when the point
		// maps to a line, and that also counts as handled.
		boolean handled = super.performClick();
		if (mOnKtvLyricClickListener != null) {
			int index;
			if ((index = findExactIndexByPosition(x, y)) >= 0) {
				mOnKtvLyricClickListener.onClick(index);
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * 处理长按事件
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean performLyricLongClick(float x, float y) {
		boolean handled = super.performLongClick();
		if (mOnKtvLyricClickListener != null) {
			int index;
			if ((index = findExactIndexByPosition(x, y)) >= 0) {
				mOnKtvLyricClickListener.onLongClick(index);
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * 设置是否可以惯性滑动
	 * 
	 * @param canFling
	 */
	public void setCanFling(boolean canFling) {
		mCanFling = canFling;
	}

	/**
	 * 设置是否可以上下拉动
	 * 
	 * @param canSlide
	 */
	public void setCanSlide(boolean canSlide) {
		mCanSlide = canSlide;
	}

	/**
	 * 设置是否可以拉动歌词。需要注意的是，当LyricData的值为空的情况，无法拉动歌词
	 * 
	 * @param canTouch
	 *            true可以拉动歌词，false无法拉动歌词
	 */
	public void setCanTouch(boolean canTouch) {
		mCanTouch = canTouch;
	}

	/**
	 * 设置点击监听器
	 * 
	 * @param mOnKtvLyricClickListener
	 */
	public void setOnKtvLyricClickListener(OnKtvLyricClickListener mOnKtvLyricClickListener) {
		// The view must be clickable for the click and long-press checks in the touch path to run.
		setClickable(true);
		this.mOnKtvLyricClickListener = mOnKtvLyricClickListener;
	}

	/**
	 * 设置歌词滑动监听器
	 * 
	 * @param mOnKtvLyricSlidingListener
	 */
	public void setOnKtvLyricSlidingListener(OnKtvLyricSlidingListener mOnKtvLyricSlidingListener) {
		this.mOnKtvLyricSlidingListener = mOnKtvLyricSlidingListener;
	}

	/**
	 * 设置拖动时的上下边界范围(px)，-1表示不限制
	 * 
	 * @param topScrollRange
	 *            上边界范围(px)
	 * @param bottomScrollRange
	 *            下边界范围(px)
	 */
	public void setTopAndBottomScrollRange(int topScrollRange, int bottomScrollRange) {
		mTopScrollRange = topScrollRange;
		mBottomScrollRange = bottomScrollRange;
	}

	/**
	 * 开始滑动
	 * 
	 * @param startY
	 *            初始y值
	 * @param velocityY
	 *            初速度
	 * 
	 * @return 滑动结束后行角标
	 */
	public int startFling(int startY, int velocityY) {
		// A call made while the scroller is already scrolling is ignored and returns -1. Velocity
		// is negated because a downward finger speed must lower the offset. The final Y predicts
		// the line to report, which is stored in the slide-stop runnable.
		if (!mScrolling) {
			mScrolling = true;
			mScroller.fling(0, startY, 0, -velocityY, 0, 0, (int) mMinFlingVelocity, (int) mMaxFlingVelocity);
			mScroller.getDuration();
			int index = findIndexByFlingFinalY(mScroller.getFinalY());
			CellView cellView = mSparseArrayCell.get(index);
			if (null != cellView) {
				mCallSlideStopRunnable.cellView = cellView;
			}
			invalidate();
			return index;
		}
		return -1;
	}

	/**
	 * 开始滑动
	 * 
	 * @param velocityY
	 * @return
	 */
	public int startFling(int velocityY) {
		// Flings from the current scroll offset.
		return startFling((int) mScrollOffset, velocityY);
	}

	/**
	 * Empty hooks that subclasses may override; they run at the start of down handling, on each
	 * move, and at the start of up or cancel handling.
	 */
	public void handleTouchDown(MotionEvent event) {

	}

	public void handleTouchMove(MotionEvent event) {

	}

	public void handleTouchUp(MotionEvent event) {

	}

	/**
	 * 可以被子类复写
	 */
	public boolean isNeedLockTimeInBeingDrag() {
		// When true, a drag that ends without a fling locks the time to the touched line's begin
		// time for 500 ms.
		return true;
	}

	/**
	 * 可以被子类复写
	 */
	public boolean isNeedPlayCellBigOnDrag() {
		// When true, the touched line is enlarged during each drag step.
		return true;
	}

	/**
	 * Posted from checkForLongClick; when it runs, it does nothing if a drag has begun, and
	 * otherwise it sets mHasPerformedLongPress when the long click is handled, which stops the up
	 * event from also firing a click.
	 */
	public final class CheckForLongPress implements Runnable {
		public float x;
		public float y;

		private CheckForLongPress() {
		}

		@Override
		public void run() {
			if (!mIsBeingDrag) {
				if (performLyricLongClick(x, y)) {
					mHasPerformedLongPress = true;
				}
			}
		}
	}

	/**
	 * Gets the line index under a click or a long press; indexes come from
	 * findExactIndexByPosition and are never negative.
	 */
	public interface OnKtvLyricClickListener {
		/**
		 * 点击事件
		 * 
		 * @param index
		 *            被点击的歌词行坐标
		 */
		void onClick(int index);

		/**
		 * 长按事件
		 * 
		 * @param index
		 *            被点击的歌词行坐标
		 */
		void onLongClick(int index);
	}

	/**
	 * Start fires once when a drag passes the slop, move gives the focused line's begin time while
	 * dragging, and stop gives the final line's time with a flag telling whether a fling ended it.
	 */
	public interface OnKtvLyricSlidingListener {
		/**
		 * 滑动开始监听器
		 */
		void onSlidingStart();

		/**
		 * 滑动正在移动时触发
		 * 
		 * @param updateTime
		 *            当前歌词时间
		 */
		void onSlidingMove(long updateTime);

		/**
		 * 滑动停止触发
		 * 
		 * @param updateTime
		 *            当前歌词时间
		 */
		void onSlidingStop(long updateTime, boolean isfling);
	}
}

/*
 * Adds cut ranges by time, row spacing and the choice of the row that shows the active lyric to
 * the touch-enabled lyric view. Cut times are stored at once and turned into line indexes only
 * when lyrics are already loaded.
 */
package com.zaltatro.framework.lyric3;

import android.content.Context;
import android.util.AttributeSet;

import com.zaltatro.framework.lyric3.util.StartOffsetMode;

public class KtvBaseLyricView extends EventLyricView {
    public KtvBaseLyricView(Context context) {
        this(context, null);
    }

    public KtvBaseLyricView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KtvBaseLyricView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 清空裁剪时间段
     */
    public void clearCutTime() {
    	// -1 for both times and both indexes means no cut.
    	mCutStartTime = -1;
    	mCutEndTime = -1;
        setCutIndex(-1, -1);

    }
    @Override
    public float getCellMargin(){
    	return mCellMargin;
    }
    public float getLineHeight() {
        return mWordHeight;
    }

    public void setCellRowMargin(float rowMargin) {
        setRowMargin(rowMargin);
    }

    /**
     * 设置裁剪时间段
     * @param startTime
     * @param endTime
     */
    public void setCutTime(int startTime, int endTime) {
        // Equal times are rejected as well, because the range must be non-empty.
        if (startTime >= endTime) {
            throw new IndexOutOfBoundsException("startTime must smaller than endTime");
        }
        mCutStartTime = startTime;
        mCutEndTime = endTime;
        // The range 0 to Integer.MAX_VALUE is treated as no cut.
        if(mCutEndTime == Integer.MAX_VALUE && mCutStartTime == 0){
        	setCutIndex(-1, -1);
        }        
        // When lyrics are loaded this runs even for that full range, so the looked-up indexes
        // replace the -1 values set above.
        if (mLyricLoaded && mSparseArrayCell.size() > 0) {
        
            setCutIndex(findCutIndexByStartTime(startTime), findCutIndexByEndTime(endTime));
        }        
    }

	/**
	 * 设置动态歌词是否显示在第一行
	 * 
	 * @param isShow
	 */
	public void setIsShowDynamicLyricFirstRow(boolean isShow) {
		if (isShow) {
			// 如果要第一行显示，则设置offset为第一行
			setStartOffsetMode(StartOffsetMode.FIRST);
		} else {
			// Passing false to either row setter falls back to middle mode, not to the previous
			// mode.
			setStartOffsetMode(StartOffsetMode.MIDDLE);
		}
	}

	/**
	 * 设置动态歌词是否显示在第二行
	 * 
	 * @param isShow
	 */
	public void setIsShowDynamicLyricSecondRow(boolean isShow) {
		if (isShow) {
			// 如果要第二行显示，则设置offset为第二行
			setStartOffsetMode(StartOffsetMode.SECOND);
		} else {
			setStartOffsetMode(StartOffsetMode.MIDDLE);
		}
	}
}

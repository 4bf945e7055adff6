/*
 * A single-cell view with touch, line enlarging, scroll animation and line splitting all turned
 * off.
 */
package com.zaltatro.framework.lyric3;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 单行歌词组件，不响应触摸
 */
public class SingleLineLyricView extends SingleCellLyricView {

	public SingleLineLyricView(Context context) {
		this(context, null);
	}

	public SingleLineLyricView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SingleLineLyricView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onInit() {
		super.onInit();
		setPlayCellBig(false);
	}

	@Override
	public boolean isNeedScrollAnimation() {
		return false;
	}

	@Override
	public boolean isLyricSplited() {
		return false;
	}

	@Override
	public boolean canTouch() {
		return false;
	}
}

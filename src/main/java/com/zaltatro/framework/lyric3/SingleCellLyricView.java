/*
 * Shows lyrics as a single cell that fills the view: after each cell measurement the cell height
 * is reset to the view's height, and on init the active line goes to the first row with at most
 * one line per cell.
 */
package com.zaltatro.framework.lyric3;

import android.content.Context;
import android.util.AttributeSet;

import com.zaltatro.framework.lyric3.util.StartOffsetMode;

/**
 * 单格歌词组件
 */
public class SingleCellLyricView extends EventLyricView {

	public SingleCellLyricView(Context context) {
		this(context, null);
	}

	public SingleCellLyricView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SingleCellLyricView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onAfterCellMeasure() {
		// The base measurement runs first so that the full-height setting below overrides it.
		super.onAfterCellMeasure();
		setCellHeight(getHeight());//设置每一行的高度占满整个高度
	}

	@Override
	public void onInit() {
		super.onInit();
		setStartOffsetMode(StartOffsetMode.FIRST);
		setMaxCellLine(1);
	}

}

/*
 * Holds one timed lyric line, made of the original text and an optional translation and
 * transliteration, and turns it into measured rows that are drawn on a Canvas with word-by-word
 * karaoke highlighting. The constructor builds the CellData list through setCellData; setData then
 * stores the layout sizes and calls measure, which splits each text into rows with
 * measureCellData, caches row and word widths with setEachWordWidth, and sums the shown rows into
 * the cell heights. The draw, drawCustom and drawMarquee methods walk those rows top to bottom,
 * align each row by the view's gravity, and pick static or progressive drawing from the playback
 * time. They read the cached widths, line height and timings, so measure must have run before any
 * draw. drawMarquee also keeps per-row scroll state between calls so a row wider than the viewport
 * pans along with the highlight.
 */
package com.zaltatro.framework.lyric3.cell;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;

import com.zaltatro.framework.lyric.check.CellChecker;
import com.zaltatro.framework.lyric.debug.LyricDebug;
import com.zaltatro.framework.lyric.loader.language.Language;
import com.zaltatro.framework.lyric2.render.cell.CellUtils;
import com.zaltatro.framework.lyric3.BaseLyricView;
import com.zaltatro.framework.lyric3.drawer.IDrawer;
import com.zaltatro.framework.lyric3.render.IRender;
import com.zaltatro.framework.lyric3.util.DrawerMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Paint passed to the constructor is kept and reused by every draw call, which changes its
 * color, alpha and fake-bold flag right before each text draw, so its state after a draw reflects
 * the last row drawn.
 */
public class CellView {
	/**
	 * Compared with the view's current index to choose the played color for earlier cells; index +
	 * 1 is what the enlarge animation is started for.
	 */
	public int index;
	private long cellDelayTime;
	private long cellBeginTime;
	/**
	 * Derived in the constructor as begin plus delay, for example begin 12000 and delay 3500 give
	 * 15500; cellEndTime is taken as given and need not match it.
	 */
	private long cellRealEndTime;
	/**
	 * The draw methods start the next cell's enlarge animation when this end is between 1 and 100
	 * ms away and the first CellData's current row is playing.
	 */
	private long cellEndTime;
	private float cellHeaderHeight;
	private float cellHeight = 0;
	private float cellMaxWidth;
	/**
	 * Set by measure as the paint's text height plus its leading; each row advances the drawing
	 * position by this plus rowMargin.
	 */
	private float lineHeight = 0;
	private float lineHeightCutDescent = 0;
	/**
	 * Font metric read from the paint in measure and subtracted from every y before drawText and
	 * before onRowDraw.
	 */
	private float top;
	/**
	 * Only used by drawMarquee, whose clip ends at parentWidth minus the caller's right inset.
	 */
	private float parentWidth;
	/**
	 * Sum of the Origin rows and the rows of whichever secondary text matches the language field;
	 * other CellData entries never add to it.
	 */
	private int mTotalRowNum;
	public boolean mHasCellHeader;
	
	public boolean mNeedBgColor;
	public boolean mNeedFrontColor;
	public int mBgColor;
	public int mFrontColor;
	/**
	 * Rows times lineHeight plus the gaps between rows, for example 3 rows of 40 with a margin of
	 * 10 give 140.
	 */
	private float cellContentHeight;
	/**
	 * Width that rows are aligned within, and the visible width against which marquee scrolling is
	 * measured.
	 */
	private float cellContentWidth;
	
	
	private float rowMargin;
	
	private float cellPaddingTop = 0;
	private float cellPaddingBottom = 0;
	/**
	 * Holds View visibility constants; both string-drawing methods draw nothing unless it is
	 * View.VISIBLE.
	 */
	private int mVisibility;
	/**
	 * Applied to the paint only when the view is in fade mode; otherwise the alpha comes from the
	 * color passed to setColor.
	 */
	public int mAlpha;
	
	public int mUnPlayColor;
	public int mPlayedColor;
    public int mPlayFrontColor;
    
    private Paint mPaint;
    /**
     * Slot 0 is used for the Origin rows and slot 1 for the one secondary text being shown; each
     * value is added to the scroll position on every marquee step.
     */
    private float[] mScrollSpeed;
    
    // Scroll state per marquee row, indexed like mScrollSpeed.
    private float[] mScrollX = new float[2];
    /**
     * Length of the current scroll step, measured from mPreScrollX; 0 means no step is pending.
     */
    private float[] mScrollDistance = new float[2];
    /**
     * Scroll position at which the current step started.
     */
    private float[] mPreScrollX = new float[2];
    /**
     * Set together with mEndPosition by setStartPositionAndEndPosition; getCellLineStartPosition
     * adds row offsets to it.
     */
    private float mStartPosition;
	private float mEndPosition;
    
	/**
	 * setCellData always adds the Origin entry first, so index 0 is the original text, which
	 * getCellLineStartPosition and the animation check in the draw methods rely on.
	 */
	private List<CellData> cellDataList = new ArrayList<CellData>(3);
	/**
	 * Chooses which secondary CellData is drawn and counted in the height; the Origin entry is
	 * drawn whatever this holds.
	 */
	public Language language;
	public DrawerMode mDrawerMode;
	/**
	 * Must be assigned before any row is drawn in karaoke mode, because drawDynamicString calls it
	 * for the highlighted pass.
	 */
	public IRender mTextRender;
	/**
	 * When false, measureCellData keeps each text on a single row whatever its width; when true,
	 * caculateScrollX never scrolls.
	 */
	public boolean isSplited;
	
	/**
	 * Only affects the highlighted pass in drawDynamicString; the flag is cleared on the paint
	 * right after that pass.
	 */
	public boolean mFakeBoldText;
	
	public void setFakeBoldText(boolean fakeBoldText) {
		mFakeBoldText = fakeBoldText;
	}
	
	/**
	 * Only stores text and timing; no row layout exists until setData or measure runs, so a draw
	 * before that has no rows or widths to read.
	 */
	public CellView(@NonNull String[] words, String[] translatedWords, String[] transliteratedWords, @NonNull long lineDelay, 
			@NonNull long lineBegin, @NonNull long lineEnd, @NonNull long[] wordBegin, @NonNull long[] wordsDelay, Paint paint, Language language) {
	    this.language = language;
	    mPaint = paint;
		setCellData(words, translatedWords, transliteratedWords, lineBegin, wordBegin, wordsDelay);
		cellDelayTime = lineDelay;
		cellBeginTime = lineBegin;
		cellRealEndTime = lineBegin + lineDelay;
		cellEndTime = lineEnd;
		mVisibility = View.VISIBLE;
		mAlpha = 255;
		// Both slots stay 0 until measure computes them from the first row's width.
		mScrollSpeed = new float[2];
		mDrawerMode = DrawerMode.NORMAL;
		mFakeBoldText = false;
	}

	public long getCellBeginTime() {
		return cellBeginTime;
	}

	public long getCellDelayTime() {
		return cellDelayTime;
	}
	
	public long getCellRealEndTime() {
		return cellRealEndTime;
	}

	public long getCellEndTime() {
		return cellEndTime;
	}

	public int getTotalRowNum() {
		return mTotalRowNum;
	}
	
	
    /**
     * Returns the end of a word's highlight window: the next word's begin on the same row; for the
     * last word of a row that is not the last, its own begin plus delay; for the last word of the
     * last row, Integer.MAX_VALUE so the window never closes. Example: begins 0, 300 and 700 give
     * 700 for index 1, and index 2 with delay 250 on a non-last row gives 950.
     */
    private static long getNextWordBeginTime(int j, CellData cellData, int wordSize, int index) {
        if (index == wordSize - 1) {
            if (j == cellData.cellTime.getRowBeginTime().length - 1) {
                return Integer.MAX_VALUE;
            }
            return cellData.cellTime.getRowWordBegin()[j][index] + cellData.cellTime
                    .getRowWordDelay()[j][index];
        }
        return cellData.cellTime.getRowWordBegin()[j][index + 1];
    }

    /**
     * Returns the last element; an empty array throws ArrayIndexOutOfBoundsException.
     */
    private static long getArrayPrewData(@NonNull long[] data) {
        LyricDebug.assertNotNull(data);
        return data[data.length - 1];
    }

    /**
     * Subtracts delay in place from every element from fromIndex onward and returns the same
     * array. Example: 0, 300, 700, 1100 with delay 700 from index 2 become 0, 300, 0, 400, which
     * rebases later words onto a new row start.
     */
    private static long[] delayAllWords(long[] data, long delay, int fromIndex) {
        LyricDebug.assertNotNull(data);
        
        for (int i = fromIndex; i < data.length; ++i) {
            data[i] -= delay;
        }
        
        return data;
    }

	/**
	 * Splits row 0 of the given CellData into rows no wider than cellMaxWidth and of about equal
	 * width, cutting a single word by characters when it alone would overflow. Each row gets an
	 * absolute begin time, while word begins inside a row are kept relative to that row, so a row
	 * ends when its last word's begin plus delay is reached. The result replaces the CellData's
	 * words, row begins, word begins and delays and sets rowNum. Only row 0 is read.
	 */
	private void measureCellData(@NonNull CellData cellData, @NonNull Paint paint) {
		float width = this.cellMaxWidth;
		
		// With no rows nothing is changed, and rowNum keeps its earlier value.
		if(cellData.getWords().length == 0) {
		   return ;
		}
		
		int size = cellData.getWords()[0].length;
		String[] words = new String[size]; 
        System.arraycopy(cellData.getWords()[0], 0, words, 0, size);
		long lineBegin = cellData.cellTime.getRowBeginTime()[0];
        long[] wordBegin = cellData.cellTime.getRowWordBegin()[0];
        long[] wordDelay = cellData.cellTime.getRowWordDelay()[0];
        
        // From here on only the arrays handed back by the checker after checkAndResize are used;
        // the copied words and the stored row-0 timing arrays are not read again.
        CellChecker cellChecker = new CellChecker(words, wordBegin, wordDelay);
        cellChecker.checkAndResize();
                
        words = cellChecker.getRowWords();
        wordDelay = cellChecker.getRowWordDelay();
        wordBegin = cellChecker.getRowWordBegin();
        LyricDebug.d("wordsLength: " + words.length + "  delayLength: " + wordDelay.length + "  beginLength: " + wordBegin.length);
        
		float totalNeedWidth = 0;
		int wordQuantity = words.length;
		float[] wordSurWidth = new float[wordQuantity];
		for (int pos = 0; pos < wordQuantity; pos++) {
			wordSurWidth[pos] = paint.measureText(words[pos]);
			totalNeedWidth += wordSurWidth[pos];
		}
		 
		// Either the row fits or splitting is turned off; the checked arrays replace row 0 and the
		// row's begin time stays as it was.
		if (totalNeedWidth <= width || !isSplited) { // need one row
			cellData.getWords()[0] = words;
			cellData.cellTime.getRowWordBegin()[0] = wordBegin;
			cellData.cellTime.getRowWordDelay()[0] = wordDelay;
			cellData.rowNum = 1;
			return;
		}
		
		// The 0.9 factor leaves room so that balanced rows stay under the limit. Example: total
		// 900 and width 400 give ceil(900 / 360) = 3 rows with a target of 300 each.
		int needRow = (int) Math.ceil(totalNeedWidth / (width * 0.9f));
		float betterLineWidth = totalNeedWidth / needRow;
		String[][] temp = new String[needRow][];
		long[] tempRowBegin = new long[needRow];
		long[][] tempWordsBegin = new long[needRow][];
		long[][] tempWordsDelay = new long[needRow][];
		LyricDebug.d("need split to " + needRow + " line. better line surWidth: " + betterLineWidth);
		// rowBegin is the absolute start of the row being filled and lineBegin the start of the
		// next one; their difference is how far later word begins must be shifted.
		long rowBegin = lineBegin;
		// Accumulated width of the row being filled.
		float table = 0;
		int beginPos = 0;
		int lineCount = 0;
		
		for (int i = 0; i < wordQuantity; i++) {
			table += paint.measureText(words[i]);
			// Once the row passes the target width it is closed; if it would also pass the hard
			// width, the current word is cut instead of being kept whole.
			if (table > betterLineWidth) {
			    if(table > width) {
			        String expWord = words[i];
			        LyricDebug.e("expWord: " + expWord);
			        char[] chars = expWord.toCharArray();
			        // Width of the row before the word being cut.
			        final float alreadySize = table - paint.measureText(words[i]);
			        int pos = 0;
			        int charQuantity = chars.length;
			        // 0 means no space seen yet, so a space at index 0 does not move the cut
			        // point.
			        int lastBlank = 0;
			        float each = 0f;
			        int tmpLength = 0;

			        String tmpWord;
			        long tmpDelay;
			        
			        do {
			            if(pos >= charQuantity) {
                            break;
			            }
			            
			            if(chars[pos] == ' ') {
			                lastBlank = pos;
			            }
			            
			            each += paint.measureText(chars, pos, 1);
			            long currentDelayTime = 0;
			            //需要截断单词了（最后一个字符不截断）
			            if(alreadySize + each >= betterLineWidth && pos != charQuantity - 1) {
			                //有空格时从最后一个空格处截断
			                if(lastBlank != 0) {
			                    pos = lastBlank;
			                }
			                
			                // The word's delay is split by character count. Example: delay 800, 10
			                // characters, cut at 4 gives 320 to the head and 480 to the remainder.
			                currentDelayTime = wordDelay[i];
			                tmpDelay = (long) (((float)currentDelayTime / charQuantity) * pos);  
							long freeDelayTime = currentDelayTime - tmpDelay;
                            // When the cut is at a space, the space begins the remainder, not the
                            // head.
                            tmpWord = new String(chars, 0, pos);
							
							//截断的单词
							String freeWord = new String(chars, pos, charQuantity - pos);

							LyricDebug.d("tmpWord: " + tmpWord + 
									"  tmpDelay: " + tmpDelay + "  freeWord: " + freeWord + "  freeDelayTime: " + freeDelayTime);
                            // Whole words before word i on this row; the row holds them plus the
                            // cut head.
                            tmpLength = i - beginPos;
                            temp[lineCount] = new String[tmpLength + 1];
                            tempWordsBegin[lineCount] = new long[tmpLength + 1];
                            tempWordsDelay[lineCount] = new long[tmpLength + 1];
                            
                            if(tmpLength > 0) {
                                System.arraycopy(words, beginPos, temp[lineCount], 0, tmpLength);
                                System.arraycopy(wordDelay, beginPos, tempWordsDelay[lineCount], 0, tmpLength);
                                System.arraycopy(wordBegin, beginPos, tempWordsBegin[lineCount], 0, tmpLength);
                            }
                            
                            temp[lineCount][tmpLength] = tmpWord;
                            // The head starts right where the previous word ends, or at 0 when it
                            // is alone on the row, not at the original word begin.
                            if(tmpLength == 0) {
                                tempWordsBegin[lineCount][tmpLength] = 0;
                            } else {
                                tempWordsBegin[lineCount][tmpLength] = tempWordsBegin[lineCount][tmpLength - 1] + tempWordsDelay[lineCount][tmpLength - 1];
                            }
                            
                            // The next row starts when this row's last word ends. Example: row
                            // begin 10000 with a last word at 1200 lasting 320 gives 11520.
                            tempRowBegin[lineCount] = lineBegin;
                            tempWordsDelay[lineCount][tmpLength] = tmpDelay;
                            lineBegin += (getArrayPrewData(tempWordsBegin[lineCount]) + getArrayPrewData(tempWordsDelay[lineCount]));
                            // Word i becomes its remainder, starting at 0 on the next row with the
                            // rest of the delay, so the loop can measure it again.
                            words[i] = freeWord;
                            wordBegin[i] = 0;
                            wordDelay[i] = freeDelayTime;
                            // Words after i are shifted by the amount the row start moved, keeping
                            // them relative to the new row.
                            delayAllWords(wordBegin, lineBegin - rowBegin, i + 1);
                            beginPos = i;
                            rowBegin = lineBegin;
                            break;
			            }
			            
			            pos += 1;
			        } while(pos < charQuantity);
			        
			        //当前单词（剩余部分）需要重新计算
			        i--;
			    } else {
    				// No cut is needed, so the row takes the whole words from beginPos through i.
    				int tmpLength = i - beginPos + 1;
    				LyricDebug.d("copy length: " + tmpLength);
    
    				temp[lineCount] = new String[tmpLength];
    				tempWordsBegin[lineCount] = new long[tmpLength];
    				tempWordsDelay[lineCount] = new long[tmpLength];
    				System.arraycopy(words, beginPos, temp[lineCount], 0, tmpLength);
    				System.arraycopy(wordBegin, beginPos, tempWordsBegin[lineCount], 0, tmpLength);
    				System.arraycopy(wordDelay, beginPos, tempWordsDelay[lineCount], 0, tmpLength);
    				tempRowBegin[lineCount] = lineBegin;
    				lineBegin += (getArrayPrewData(tempWordsBegin[lineCount]) + getArrayPrewData(tempWordsDelay[lineCount]));
                    // The next row starts with the word after i, and its begins are rebased the
                    // same way as after a cut.
                    beginPos = i + 1;
                    delayAllWords(wordBegin, lineBegin - rowBegin, beginPos);
                    rowBegin = lineBegin;
			    }
			    
                // A word that reached the target only at its last character was not cut and
                // filled no row; it is measured again on the same row.
                if (temp[lineCount] != null)
                    lineCount++;
				// Measuring restarts from zero for the next row.
				table = 0;
				
				// The greedy fill and the cuts can produce more rows than needRow estimated, so
				// the four arrays grow by one whenever the next row index reaches their length,
				// for example from 3 to 4 after the third row closes.
				int alreadyLength = temp.length;
				if(lineCount == alreadyLength) {
				    String[][] temp1 = new String[alreadyLength + 1][];
	                long[] tempRowBegin1 = new long[alreadyLength + 1];
	                long[][] tempWordsBegin1 = new long[alreadyLength + 1][];
	                long[][] tempWordsDelay1 = new long[alreadyLength + 1][];
	                
	                System.arraycopy(temp, 0, temp1, 0, temp.length);
	                System.arraycopy(tempRowBegin, 0, tempRowBegin1, 0, tempRowBegin.length);
	                System.arraycopy(tempWordsBegin, 0, tempWordsBegin1, 0, tempWordsBegin.length);
	                System.arraycopy(tempWordsDelay, 0, tempWordsDelay1, 0, tempWordsDelay.length);
	                
	                temp = temp1;
	                tempRowBegin = tempRowBegin1;
                    tempWordsBegin = tempWordsBegin1;
                    tempWordsDelay = tempWordsDelay1;
				}
			}
			
			// After the last word, whatever is left from beginPos becomes the final row; when the
			// last word itself closed a row, copyLength is 0 and nothing is added.
			if (i == wordQuantity - 1) {
				int copyLength = wordQuantity - beginPos;

				if (copyLength > 0) {
					LyricDebug.d("copy length: " + copyLength + " words length: " + words.length);
					
					tempRowBegin[lineCount] = lineBegin;
                    temp[lineCount] = new String[copyLength];
                    tempWordsBegin[lineCount] = new long[copyLength];
                    tempWordsDelay[lineCount] = new long[copyLength];
					System.arraycopy(words, beginPos, temp[lineCount], 0, copyLength);
					System.arraycopy(wordBegin, beginPos, tempWordsBegin[lineCount], 0, copyLength);
                    System.arraycopy(wordDelay, beginPos, tempWordsDelay[lineCount], 0, copyLength);
				}
			}
		}
		
		// Rows are filled in order, so the count of leading non-null rows is the real row count
		// and the removeLength unused slots after it are dropped.
		int length = temp.length;
        int tmpTotalLength = 0;
        for (int i = 0; i < length; i++) {
            if (temp[i] == null) {
                break;
            }
            tmpTotalLength++;
        }

        int removeLength = temp.length - tmpTotalLength;
        
        temp = CellUtils.removeEndLength(temp, removeLength);
        tempRowBegin = CellUtils.removeEndLength(tempRowBegin, removeLength);
        tempWordsBegin = CellUtils.removeEndLength(tempWordsBegin, removeLength);
        tempWordsDelay = CellUtils.removeEndLength(tempWordsDelay, removeLength);
        
        cellData.setWords(temp);
        cellData.cellTime.setRowBeginTime(tempRowBegin);
        cellData.cellTime.setRowWordBegin(tempWordsBegin);
        cellData.cellTime.setRowWordDelay(tempWordsDelay);
        cellData.rowNum = temp.length;
	}

	/**
	 * Recomputed from rows and margins each call, so extra heights do not add up over repeated
	 * calls; cellHeight is not changed here.
	 */
	public void addExtraContentHeight(float extraHeight) {
		cellContentHeight = lineHeight * mTotalRowNum + (mTotalRowNum - 1) * rowMargin + extraHeight;
	}

    /**
     * Draws every shown row starting at top plus the top padding, moving down by lineHeight plus
     * rowMargin per row. Translation and transliteration rows are skipped unless the language
     * field matches; Origin rows are always drawn.
     */
    public void draw(Canvas canvas, float x, float y, float top, long time, BaseLyricView view, boolean needRenderText) {
        float posY = top + cellPaddingTop;
        
        //cell循环
        for (int i = 0; i < cellDataList.size(); i++) {
            CellData data = cellDataList.get(i);
            if(data.language == Language.Translation && this.language != Language.Translation) {
                continue;
            }
            
            if(data.language == Language.Transliteration && this.language != Language.Transliteration) {
                continue;
            }
            
            //row循环
            for (int j = 0; j < data.rowNum; j++) {
                // A filtered row ends only the current CellData's rows; the next CellData still
                // starts from the same posY, because posY is not advanced for skipped rows.
                if(view.filterCellShow(posY, this)) {
                    break;
                }
                
                String word = data.getRowString()[j];
                float smallX;
                // CENTER centers the row in cellContentWidth, RIGHT aligns it to the right edge
                // and LEFT uses x; any other gravity draws at 0 and ignores x. Example: x 20,
                // width 300 and a row of 200 give 70 centered and 120 right-aligned.
                if (view.getGravity() == Gravity.CENTER) {
                    smallX = x + (this.cellContentWidth - data.cellTime.getRowsLength()[j]) / 2;
                } else if (view.getGravity() == Gravity.LEFT) {
                    smallX = x;
                } else if (view.getGravity() == Gravity.RIGHT) {
                    smallX = x + (this.cellContentWidth - data.cellTime.getRowsLength()[j]);
                } else {
                    smallX = 0;
                }

                if(needRenderText) {
                    long[] wordBegin = data.cellTime.getRowWordBegin()[j];
                    long[] wordDelay = data.cellTime.getRowWordDelay()[j];
                    long rowBeinTime = data.cellTime.getRowBeginTime()[j];
                    // Word begins are relative to the row start after measureCellData, so the time
                    // is made relative in the same way.
                    long renderTime = time - rowBeinTime;
                    int wordSize = wordBegin.length;
                    float[] wordWidth = data.cellTime.getWordsLength()[j];
                    
                    // 原文采用卡拉OK方式要画两遍，第一遍采用未播放色画，第二遍采用播放色画
                    boolean isOrigin = data.language == Language.Origin || data.language == Language.Transliteration;
                    // Karaoke drawing applies only to the original and transliteration texts and
                    // only when the view asks for it; the two-pass highlight also needs
                    // isNeedRenderInTouch.
                    boolean kokShowOrigin = isOrigin && view.isNeedRender();
                    boolean kokShowOriginInMe = kokShowOrigin && view.isNeedRenderInTouch();
                    
                    boolean inCurrentRow = false;
                    boolean inNextRow = false;
                    // A row is current from its begin up to the next row's begin, and counts as
                    // passed once a later row has begun, so it is drawn fully highlighted. The row
                    // count is taken from the word-begin array length.
                    if (j < data.cellTime.getRowWordBegin().length - 1) {
                        inCurrentRow = (time >= rowBeinTime  && time < data.cellTime.getRowBeginTime()[j + 1]);
                        inNextRow = (time >= data.cellTime.getRowBeginTime()[j + 1]);
                    } else {
                        inCurrentRow = time > rowBeinTime;  //最后一个row，只用判断当前时间是否大于其起始时间
                    }
                    
                    // Only the first CellData, the Origin text, can start the animation.
                    if(i == 0 && inCurrentRow) {
                        long waitTime = cellEndTime - time;
                        if( waitTime > 0 && waitTime  <= 100 && !view.isInTouch() && view.isPlayCellBig()) {
                            view.playFontBigAnimation(index + 1, true, false, "scrollOffset");
                        }
                    }

                    float withinWordWidth = 0;
                    int withinWordIndex = -1;
                    // Finds the word whose window holds the time and scales its width by the
                    // elapsed share of its delay. Example: a word 60 wide with delay 400, 100 ms
                    // in, gives 15; past the delay the share is capped at the full width, and a
                    // zero delay gives the full width at once.
                    for (int k = 0; kokShowOrigin && inCurrentRow &&k < wordSize; k++) {
                        long begin = wordBegin[k];
                        long next = getNextWordBeginTime(j, data, wordSize, k);

                        if (renderTime >= begin && renderTime < next) {
                            withinWordWidth = wordWidth[k];
                            float passTime = renderTime - begin;
                            if (wordDelay[k] > 0) {
                                if (passTime > wordDelay[k]) {
                                    passTime = wordDelay[k];
                                }
                                withinWordWidth *= passTime / wordDelay[k];
                            }
                            withinWordIndex = k;
                            break;
                        }
                    }

                    if (j < 0 && j >= data.getWords().length) {
                        LyricDebug.fail();
                    }

                    // The highlight edge is the row start plus the width of all earlier words plus
                    // the partial width. With no matching word the index stays -1, so the edge
                    // sits at the row start.
                    float preWordsWidth = 0;
                    for (int k = 0; k < withinWordIndex; k++) {
                        preWordsWidth += wordWidth[k];
                    }
                    
                    if(inCurrentRow) {
                        if(kokShowOriginInMe) {
                            drawDynamicString(canvas, word, smallX, posY, smallX + preWordsWidth + withinWordWidth, view.isFadeMode());
                        } else {
                            drawStaticString(canvas, word, smallX, posY, (kokShowOrigin ? mUnPlayColor : mPlayFrontColor), view.isFadeMode());
                        }
                    } else if(inNextRow && kokShowOriginInMe) {
                        drawDynamicString(canvas, word, smallX, posY, smallX + data.cellTime.getRowsLength()[j], view.isFadeMode());
                    } else {
                        drawStaticString(canvas, word, smallX, posY, (kokShowOrigin ? mUnPlayColor : mPlayFrontColor), view.isFadeMode());
                    }
                } else {
                	// Without text rendering, earlier cells get the played color when the view
                	// shows it, and all others get the unplayed color.
                	int textColor = ((view.isShowPlayedColor() && index < view.getCurrentIndex()) ? mPlayedColor : mUnPlayColor);
                    drawStaticString(canvas, word, smallX, posY, textColor, view.isFadeMode());
                }

                // The view gets the row's y with the font top removed, the same y used for
                // drawText.
                view.onRowDraw(canvas, this, i, j, smallX, posY - this.top);
                posY += lineHeight + rowMargin;
            }
        }
    }
    
	/**
	 * Walks and aligns rows exactly like draw, but hands each row to the IDrawer, so highlighting
	 * and colors are decided there; the view's row callback and row spacing still run here.
	 */
	public void drawCustom(Canvas canvas, float x, float y, float top,
			long time, BaseLyricView view, boolean needRenderText, IDrawer drawDispatcher) {
        float posY = top + cellPaddingTop;
        
        //cell循环
        for (int i = 0; i < cellDataList.size(); i++) {
            CellData data = cellDataList.get(i);
            
            if(data.language == Language.Translation && this.language != Language.Translation) {
                continue;
            }
            
            if(data.language == Language.Transliteration && this.language != Language.Transliteration) {
                continue;
            }
            
            //row循环
            for (int j = 0; j < data.rowNum; j++) {
                if(view.filterCellShow(posY, this)) {
                    break;
                }
                
                float smallX;
                if (view.getGravity() == Gravity.CENTER) {
                    smallX = x + (this.cellContentWidth - data.cellTime.getRowsLength()[j]) / 2;
                } else if (view.getGravity() == Gravity.LEFT) {
                    smallX = x;
                } else if (view.getGravity() == Gravity.RIGHT) {
                    smallX = x + (this.cellContentWidth - data.cellTime.getRowsLength()[j]);
                } else {
                    smallX = 0;
                }
                
                drawDispatcher.draw(canvas, smallX, posY, needRenderText, j, data, mPaint, view, this);

                view.onRowDraw(canvas, this, i, j, smallX, posY - this.top);
                posY += lineHeight + rowMargin;
            }
        }
	}
	
	/**
	 * Draws the whole row in the unplayed color first, then lets mTextRender draw the played part
	 * up to shadePosX in mPlayFrontColor over it. Fake bold is set only around the second pass and
	 * cleared after it, so later static draws on the shared paint stay normal.
	 */
	public void drawDynamicString(Canvas canvas, String word, float x, float y, float shadePosX, boolean isFadeState) {
	    if (mVisibility != View.VISIBLE) {
	        return;
	    }
	    
	    mPaint.setColor(mUnPlayColor);
	    
	    if(isFadeState) {
	        mPaint.setAlpha(mAlpha);
        }

	    canvas.drawText(word, x, y - this.top, mPaint);
	    
	    if(mFakeBoldText) {
	        mPaint.setFakeBoldText(true);
	        mTextRender.draw(canvas, mPaint, word, this.top, x, y, shadePosX, cellHeight, mPlayFrontColor);	
	        mPaint.setFakeBoldText(false);
	    } else {
	        mTextRender.draw(canvas, mPaint, word, this.top, x, y, shadePosX, cellHeight, mPlayFrontColor);
	    } 
	}

	/**
	 * One pass in the given color; setColor also sets the alpha, which fade mode then replaces
	 * with mAlpha.
	 */
	public void drawStaticString(Canvas canvas, String word, float x, float y, int textColor, boolean isFadeState) {
		if (mVisibility != View.VISIBLE) {
			return;
		}

		mPaint.setColor(textColor);
		
		if(isFadeState) {
            mPaint.setAlpha(mAlpha);
        }
		
		canvas.drawText(word, x, y - this.top, mPaint);
	}
	
	
	/**
	 * Like draw, but clipped to the band from x to parentWidth minus rightRenderPos and to
	 * cellHeight, and the current row is shifted left by its scroll offset. Rows wider than
	 * cellContentWidth are drawn from x even with CENTER or RIGHT gravity, so scrolling starts at
	 * their first character. The outer save and restore undo the clip.
	 */
	public void drawMarquee(Canvas canvas, float x, float rightRenderPos, float top, long time, BaseLyricView view, boolean needRenderText) {
        canvas.save();
        canvas.clipRect(x, top, parentWidth - rightRenderPos, top + cellHeight);
        float posY = top + cellPaddingTop;
        
        //cell循环
        for (int i = 0; i < cellDataList.size(); i++) {
            CellData data = cellDataList.get(i);
            
            if(data.language == Language.Translation && this.language != Language.Translation) {
                continue;
            }
            
            if(data.language == Language.Transliteration && this.language != Language.Transliteration) {
                continue;
            }
            
            //row循环
            for (int j = 0; j < data.rowNum; j++) {
                if(view.filterCellShow(posY, this)) {
                    break;
                }

                String word = data.getRowString()[j];
                float smallX;
                if (view.getGravity() == Gravity.CENTER) {
                    smallX = (data.cellTime.getRowsLength()[j] <= cellContentWidth) ? (x + (this.cellContentWidth - data.cellTime.getRowsLength()[j]) / 2) : x;
                } else if (view.getGravity() == Gravity.LEFT) {
                    smallX = x;
                } else if (view.getGravity() == Gravity.RIGHT) {
                    smallX = (data.cellTime.getRowsLength()[j] <= cellContentWidth) ? (x + (this.cellContentWidth - data.cellTime.getRowsLength()[j])) : x;
                } else {
                    smallX = 0;
                }

                if(needRenderText) {
                    long[] wordBegin = data.cellTime.getRowWordBegin()[j];
                    long[] wordDelay = data.cellTime.getRowWordDelay()[j];
                    long rowBeinTime = data.cellTime.getRowBeginTime()[j];
                    long renderTime = time - rowBeinTime;
                    int wordSize = wordBegin.length;
                    float[] wordWidth = data.cellTime.getWordsLength()[j];
                    
                    // 原文采用卡拉OK方式要画两遍，第一遍采用未播放色画，第二遍采用播放色画
                    boolean isOrigin = data.language == Language.Origin || data.language == Language.Transliteration;
                    boolean kokShowOrigin = isOrigin && view.isNeedRender();
                    boolean kokShowOriginInMe = kokShowOrigin && view.isNeedRenderInTouch();
                    
                    boolean inCurrentRow = false;
                    boolean inNextRow = false;
                    if (j < data.cellTime.getRowWordBegin().length - 1) {
                        inCurrentRow = (time >= rowBeinTime  && time < data.cellTime.getRowBeginTime()[j + 1]);
                        inNextRow = (time >= data.cellTime.getRowBeginTime()[j + 1]);
                    } else {
                        inCurrentRow = time > rowBeinTime;  //最后一个row，只用判断当前时间是否大于其起始时间
                    }
                    
                    if(i == 0 && inCurrentRow) {
                        long waitTime = cellEndTime - time;
                        if( waitTime > 0 && waitTime  <= 100 && !view.isInTouch() && view.isPlayCellBig()) {
                            view.playFontBigAnimation(index + 1, true, false, "scrollOffset");
                        }
                    }

                    float withinWordWidth = 0;
                    int withinWordIndex = -1;
                    for (int k = 0; kokShowOrigin && inCurrentRow &&k < wordSize; k++) {
                        long begin = wordBegin[k];
                        long next = getNextWordBeginTime(j, data, wordSize, k);
                        if (renderTime >= begin && renderTime < next) {
                            withinWordWidth = wordWidth[k];
                            float passTime = renderTime - begin;
                            if (wordDelay[k] > 0) {
                                if (passTime > wordDelay[k]) {
                                    passTime = wordDelay[k];
                                }
                                withinWordWidth *= passTime / wordDelay[k];
                            }
                            withinWordIndex = k;
                            break;
                        }
                    }

                    if (j < 0 && j >= data.getWords().length) {
                        LyricDebug.fail();
                    }

                    float preWordsWidth = 0;
                    for (int k = 0; k < withinWordIndex; k++) {
                        preWordsWidth += wordWidth[k];
                    }

                    if(inCurrentRow) {
                        float scrollTo = smallX + preWordsWidth + withinWordWidth;
                        canvas.save();
                        // The Origin text uses scroll slot 0; the single shown secondary text uses
                        // slot 1.
                        int transIndex = data.language == Language.Origin ? 0 : 1;
                        // The translation also moves the highlight edge passed to
                        // drawDynamicString, so the highlight stays under the same characters
                        // while the row scrolls.
                        canvas.translate(caculateScrollX(data.cellTime.getRowsLength()[j], scrollTo, mScrollSpeed[transIndex], transIndex), 0);
                        
                        if(kokShowOriginInMe) {
                            drawDynamicString(canvas, word, smallX, posY, scrollTo, view.isFadeMode());
                        } else {
                            drawStaticString(canvas, word, smallX, posY, (kokShowOrigin ? mUnPlayColor : mPlayFrontColor), view.isFadeMode());
                        }
                        
                        canvas.restore();
                    } else if(inNextRow && kokShowOriginInMe) {
                        drawDynamicString(canvas, word, smallX, posY, smallX + data.cellTime.getRowsLength()[j], view.isFadeMode());
                    } else {
                        drawStaticString(canvas, word, smallX, posY, (kokShowOrigin ? mUnPlayColor : mPlayFrontColor), view.isFadeMode());
                    }
                } else {
                    // Scroll state is cleared on every row drawn without text rendering, so the
                    // next rendered pass starts scrolling from 0.
                    resetScrollInfo();
                    int textColor = ((view.isShowPlayedColor() && index < view.getCurrentIndex()) ? mPlayedColor : mUnPlayColor);
                    drawStaticString(canvas, word, smallX, posY, textColor, view.isFadeMode());
                }

                view.onRowDraw(canvas, this, i, j, smallX, posY - this.top);
                posY += lineHeight + rowMargin;
            }
        }
        
        canvas.restore();
    }
	
	/**
	 * Scrolls in steps of half the viewport: once the text right of the highlight edge takes half
	 * the width or less, a step of cellContentWidth / 2 is scheduled, capped so scrolling stops at
	 * dw minus the width. Each call then adds speed, doubled when under a quarter of the width
	 * remains, until the step is covered. Example: width 400, dw 1000, scrollTo 250 and scroll 0
	 * give a visible 150, which schedules a 200 step.
	 */
	private float caculateScrollX(float dw, float scrollTo, float speed, int index) {
	    if(isSplited) { //分割成多行处理
	        return 0;
	    }
	    
	    //数值小不考虑滚动
	    if(dw < cellContentWidth) {
	        return 0;
	    }
	     
	    float leftCutWdith = (scrollTo - mScrollX[index]);
	    float leftShowWidth = cellContentWidth - leftCutWdith;
	    
	    //尚未滚动到指定距离
	    if(mScrollX[index] - mPreScrollX[index] < mScrollDistance[index]) {
	        //快要滑动结束了，加速推进
	        if(leftShowWidth < cellContentWidth / 4) {
	            speed *= 2;
	        }
	        mScrollX[index] += speed; 
	    } else { //滑动距离已到
	        // An edge in the first third of the width, such as after a jump back, sends this
	        // slot's scroll back to the start.
	        if(scrollTo < cellContentWidth / 3) { //前面1/3的地方一律从头开始滑动
	            mScrollX[index] = mPreScrollX[index] = mScrollDistance[index] = 0;
	        }
	        
	        if(leftShowWidth <= cellContentWidth / 2) {
	            mScrollDistance[index] = cellContentWidth / 2;
                if(mScrollX[index] + mScrollDistance[index] >= (dw - cellContentWidth)) { //已到最后一个整屏位置
                    mScrollDistance[index] = (dw - cellContentWidth) - mScrollX[index];
                }
                mPreScrollX[index] = mScrollX[index];
	        } else {
	            mScrollDistance[index] = 0;
	        }
        }
	    
	    // Negative because the canvas is translated left by the scroll amount.
	    return -mScrollX[index];
	}
	
	/**
	 * Rows that fit do not scroll; otherwise the speed grows with width and falls with duration.
	 * Example: width 1400 and delay 5000 give 1400 * 1000 / 14 / 5000 = 20.
	 */
	private float caculateScrollSpeed(float dw, float width, float delay) {
	    if(dw < width) {
	        return 0;
	    }
	    
	    return dw * 1000 / 14 / delay;
	}
	
	/**
	 * Clears both scroll slots; mScrollSpeed is kept.
	 */
	public void resetScrollInfo() {
	    Arrays.fill(mScrollX, 0);
	    Arrays.fill(mPreScrollX, 0);
	    Arrays.fill(mScrollDistance, 0);
	}
	
	/**
	 * Replaces all entries, always with Origin first; translation and transliteration get a
	 * CellTime built from the same begin, word-begin and delay arguments as the original, so their
	 * rows follow the original words' timing. Row layout has to be measured again afterwards.
	 */
	public void setCellData(String[] words, String[] translatedWords, String[] transliteratedWords, long lineBegin, long[] wordBegin,
			long[] wordsDelay) {
		cellDataList.clear();
		cellDataList.add(new CellData(Language.Origin, words, new CellTime(lineBegin,
                wordBegin, wordsDelay)));
		
		if(translatedWords != null) {
		    cellDataList.add(new CellData(Language.Translation, translatedWords, new CellTime(lineBegin,
	                wordBegin, wordsDelay)));
		}
		
		if(transliteratedWords != null) {
            cellDataList.add(new CellData(Language.Transliteration, transliteratedWords, new CellTime(lineBegin,
                    wordBegin, wordsDelay)));
        }
	}

	/**
	 * 获取当前句的内容高度
	 * 
	 * @return 当前句的内容高度
	 */
	public float getCellContentHeight() {
		return cellContentHeight;
	}

	/**
	 * 获取当前句的高度
	 * 
	 * @return 当前句的高度
	 */
	public float getCellHeight() {
		return cellHeight;
	}

	public float getLineHeight() {
		return lineHeight;
	}
	
	public float getLineHeightCutDescent() {
	    return lineHeightCutDescent;
	}

	public float getTop() {
		return top;
	}

	public void setCellHeaderHeight(boolean needRender, int value) {
		cellHeaderHeight = value;
		mHasCellHeader = needRender;
	}

	/**
	 * 歌词句总高度，包括歌词内容高度和上下内边距
	 * 
	 * @param height
	 *            ：高度
	 */
	public void setCellHeight(float height) {
		// Splits the spare height evenly between top and bottom padding and overrides the padding
		// given to setData. It reads cellContentHeight, so it belongs after measure. Example:
		// height 200 with content 140 gives 30 each.
		cellHeight = height;
		cellPaddingBottom = cellPaddingTop = (height - this.cellContentHeight) / 2;
	}
	
	/**
	 * Stores the layout sizes and measures at once, so the cell can be drawn right after this
	 * call.
	 */
	public void setData(float padTop, float padBottom, float rowMargin, float cellMaxWidth, float cellContentWidth, float parentWidth) {
	    this.cellPaddingTop = padTop;
        this.cellPaddingBottom = padBottom;
        this.rowMargin = rowMargin;
        this.cellMaxWidth = cellMaxWidth;
        this.parentWidth = parentWidth;
        this.cellContentWidth = cellContentWidth;
	    measure();
	}

	/**
	 * Rebuilds the whole layout from the paint: line metrics first, then each CellData is split
	 * and has its widths cached, and row counts and heights are summed from the results. Scroll
	 * speed is based on the first row's width and the whole cell's delay.
	 */
	public void measure() {
		lineHeight = CellUtils.getWordHeight(mPaint);
		lineHeight += CellUtils.getLeading(mPaint);
		// Line height less the gap between the paint's bottom and descent metrics.
		lineHeightCutDescent = lineHeight - (CellUtils.getBottom(mPaint) - CellUtils.getDescent(mPaint));
		top = CellUtils.getTop(mPaint);
		mTotalRowNum = 0;
		
		for (int i = 0; i < cellDataList.size(); i++) {
            CellData data = cellDataList.get(i);
            measureCellData(data, mPaint);
            setEachWordWidth(data);
            
            if(data.language == Language.Origin) {
                mTotalRowNum += data.rowNum;
                mScrollSpeed[0] = caculateScrollSpeed(data.cellTime.getRowsLength().length > 0 ? data.cellTime.getRowsLength()[0] : 0, cellContentWidth, cellDelayTime);
            }
            
            if(this.language == Language.Transliteration && data.language == Language.Transliteration) {
                mTotalRowNum += data.rowNum;
                mScrollSpeed[1] = caculateScrollSpeed(data.cellTime.getRowsLength().length > 0 ? data.cellTime.getRowsLength()[0] : 0, cellContentWidth, cellDelayTime);
            }
            
            if(this.language == Language.Translation && data.language == Language.Translation) {
                mTotalRowNum += data.rowNum;
                mScrollSpeed[1] = caculateScrollSpeed(data.cellTime.getRowsLength().length > 0 ? data.cellTime.getRowsLength()[0] : 0, cellContentWidth, cellDelayTime);
            }
        }
		
		cellContentHeight = lineHeight * mTotalRowNum + (mTotalRowNum - 1) * rowMargin;
		cellHeight = cellContentHeight + cellPaddingTop + cellPaddingBottom;
	}
	
	//统计每个字宽度，以后就不用实时计算了
    private void setEachWordWidth(CellData data) {
        String[][] words = data.getWords();
        int rowSize = words.length;
        float[] wordSurWidth;
        float cellWidth = 0;
        float[] rowsWidth = new float[rowSize];
        float[][] wordsWidth = new float[rowSize][];

        for (int i = 0; i < rowSize; i++) {
            int wordQuantity = words[i].length;
            cellWidth = 0;
            wordSurWidth = new float[wordQuantity];
            for (int j = 0; j < wordQuantity; j++) {
                wordSurWidth[j] = mPaint.measureText(words[i][j]);
                cellWidth += wordSurWidth[j];
            }

            rowsWidth[i] = cellWidth;
            wordsWidth[i] = wordSurWidth;
        }
        
        // Row widths drive gravity alignment and marquee scrolling; word widths drive the
        // highlight edge in the draw methods.
        data.cellTime.setRowsLength(rowsWidth);
        data.cellTime.setWordsLength(wordsWidth);
    }
	
	/**
	 * 更新cell高度，根据language判断是否计算对应方向的数据
	 */
	public void updateCellHeightByLanguage() {
		// Recounts rows and heights from the rowNum values already measured, without splitting
		// rows again, so it fits a change of the language field after measure has run.
		mTotalRowNum = 0;
        
        for (int i = 0; i < cellDataList.size(); i++) {
            CellData data = cellDataList.get(i);
            
            if(data.language == Language.Origin) {
                mTotalRowNum += data.rowNum;
            }
            
            if(this.language == Language.Transliteration && data.language == Language.Transliteration) {
                mTotalRowNum += data.rowNum;
            }
            
            if(this.language == Language.Translation && data.language == Language.Translation) {
                mTotalRowNum += data.rowNum;
            }
        }
		
		cellContentHeight = lineHeight * mTotalRowNum + (mTotalRowNum - 1) * rowMargin;
		cellHeight = cellContentHeight + cellPaddingTop + cellPaddingBottom;
	}

	public float getStartPosition() {
		return mStartPosition;
	}

	public void setStartPositionAndEndPosition(float startY, float endY) {
		mStartPosition = startY;
		mEndPosition = endY;
	}

	public float getEndPosition() {
		return mEndPosition;
	}

	public void setVisibility(int visibility) {
		mVisibility = visibility;
	}
	
	/**
	 * Returns the y of the Origin row playing at the given time, found with the same current-row
	 * test the draw methods use, or row 0 when none matches. It adds one row step per earlier row
	 * and backs up half a margin. Example: start 500, padding 20, lineHeight 40, margin 10 and row
	 * 2 give 500 + 20 + 100 - 5 = 615.
	 */
	public float getCellLineStartPosition(long time) {
	    float linePosY = cellPaddingTop;
	    int lastRowNum = 0;
	    
	    CellData cellData = cellDataList.get(0);
	    
	    for (int j = 0; j < cellData.rowNum; j++) {
	        long[] wordBegin = cellData.cellTime.getRowWordBegin()[j];
            long begin = cellData.cellTime.getRowBeginTime()[j];
            boolean existLyric = false;
            
            if(j < cellData.cellTime.getRowWordBegin().length - 1) {
                existLyric = time >= begin && time < cellData.cellTime.getRowBeginTime()[j + 1];
            } else {
                existLyric = time > begin;
            }
            
            if(existLyric) {
                lastRowNum = j;
                break;
            }
	    }
	    
	    for(int i = 0; i < lastRowNum; i++) {
	        linePosY += lineHeight + rowMargin;
	    }
	    
	    return mStartPosition + linePosY - rowMargin / 2;
	}

	public boolean isShown() {
		if (mVisibility == View.VISIBLE) {
			return true;
		}

		return false;
	}
}

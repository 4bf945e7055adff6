/*
 * Holds a cell's timing as row-indexed arrays. They start with the single row given to the
 * constructor and are replaced whole through the setters when the cell is split. The measured row
 * and word widths stay null until they are set.
 */
package com.zaltatro.framework.lyric3.cell;

/**
 * The times of a cell's rows, and the measured widths of its rows and words. It holds one row
 * until the cell is split.
 */
public class CellTime {
    private long[] rowBeginTime;
    private long[][] rowWordBegin;
    private long[][] rowWordDelay;
    /**
     * Indexed like the time arrays: one width per row, and one per word of each row.
     */
    private float[] rowsLength;
    private float[][] wordsLength;

    /**
     * lineBegin becomes row 0's begin time, and the word arrays are stored as given, not copied.
     */
    public CellTime(long lineBegin, long[] wordBegin, long[] wordDelay) {
        rowBeginTime = new long[] {lineBegin};
        rowWordBegin = new long[][] {wordBegin};
        rowWordDelay = new long[][] {wordDelay};
    }

    public long[] getRowBeginTime() {
        return rowBeginTime;
    }

    public void setRowBeginTime(long[] rowBeginTime) {
        this.rowBeginTime = rowBeginTime;
    }

    public long[][] getRowWordBegin() {
        return rowWordBegin;
    }

    public void setRowWordBegin(long[][] rowWordBegin) {
        this.rowWordBegin = rowWordBegin;
    }

    public long[][] getRowWordDelay() {
        return rowWordDelay;
    }

    public void setRowWordDelay(long[][] rowWordDelay) {
        this.rowWordDelay = rowWordDelay;
    }

    public float[] getRowsLength() {
        return rowsLength;
    }

    public void setRowsLength(float[] rowsLength) {
        this.rowsLength = rowsLength;
    }

    public float[][] getWordsLength() {
        return wordsLength;
    }

    public void setWordsLength(float[][] wordsLength) {
        this.wordsLength = wordsLength;
    }
}

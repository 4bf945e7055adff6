package com.zaltatro.framework.lyric3.cell;

import com.zaltatro.framework.lyric.loader.language.Language;

/**
 * One language's words of a cell, by row, with their times. It holds one row until the cell is
 * split.
 */
public class CellData {
    public Language language;
    public CellTime cellTime;
    public int rowNum;
    private String[][] words;

    public CellData(Language language, String[] words, CellTime cellTime) {
        this.language = language;
        this.cellTime = cellTime;
        // A single row until split. setWords does not touch rowNum, so whoever splits keeps rowNum
        // in step.
        this.words = new String[][] {words};
        this.rowNum = 1;
    }

    public String[][] getWords() {
        return words;
    }

    public void setWords(String[][] words) {
        this.words = words;
    }

    /**
     * Each row's words joined, as drawn; built from the current rows, so it follows a split.
     */
    public String[] getRowString() {
        String[] rows = new String[words.length];
        for (int i = 0; i < words.length; i++) {
            // Words carry their own spaces: {"Hello ", "world"} gives "Hello world".
            rows[i] = String.join("", words[i]);
        }
        return rows;
    }
}

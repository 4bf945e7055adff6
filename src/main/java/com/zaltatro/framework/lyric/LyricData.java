/*
 * Holds a lyric as parallel arrays indexed by row, with the per-word arrays indexed by row and
 * then by word. Setters store the given arrays and getters return them as they are, so an edit
 * through either one changes the lyric.
 */
package com.zaltatro.framework.lyric;

/**
 * A loaded lyric: rows of words with their times. Word begins are relative to their row's begin.
 * Translation and transliteration rows are null when the lyric has none.
 */
public class LyricData {
    private String[][] words;
    private String[][] translateWords;
    private String[][] transliterationWords;
    /**
     * Row begins and delays are in milliseconds. A row beginning at 3000 with delay 2000 plays
     * until 5000, and a word in it with begin 1000 starts at 4000.
     */
    private long[] rowBeginTime;
    private long[] rowDelayTime;
    private long[][] wordBeginTime;
    private long[][] wordDelayTime;

    public String[][] getWords() {
        return words;
    }

    public void setWords(String[][] words) {
        this.words = words;
    }

    public String[][] getTranslateWords() {
        return translateWords;
    }

    public void setTranslateWords(String[][] translateWords) {
        this.translateWords = translateWords;
    }

    public String[][] getTransliterationWords() {
        return transliterationWords;
    }

    public void setTransliterationWords(String[][] transliterationWords) {
        this.transliterationWords = transliterationWords;
    }

    public long[] getRowBeginTime() {
        return rowBeginTime;
    }

    public void setRowBeginTime(long[] rowBeginTime) {
        this.rowBeginTime = rowBeginTime;
    }

    public long[] getRowDelayTime() {
        return rowDelayTime;
    }

    public void setRowDelayTime(long[] rowDelayTime) {
        this.rowDelayTime = rowDelayTime;
    }

    public long[][] getWordBeginTime() {
        return wordBeginTime;
    }

    public void setWordBeginTime(long[][] wordBeginTime) {
        this.wordBeginTime = wordBeginTime;
    }

    public long[][] getWordDelayTime() {
        return wordDelayTime;
    }

    public void setWordDelayTime(long[][] wordDelayTime) {
        this.wordDelayTime = wordDelayTime;
    }
}

package com.zaltatro.framework.lyric.check;

import java.util.Arrays;

/**
 * Brings a row's words, word begins and word delays to one length, the shortest of the three,
 * working on copies so the lyric's own arrays stay as they are.
 */
public class CellChecker {
    private String[] words;
    private long[] wordBegin;
    private long[] wordDelay;

    public CellChecker(String[] words, long[] wordBegin, long[] wordDelay) {
        this.words = words;
        this.wordBegin = wordBegin;
        this.wordDelay = wordDelay;
    }

    public void checkAndResize() {
        // Example: 3 words, 2 begins and 4 delays leave 2 of each.
        int length = Math.min(words.length, Math.min(wordBegin.length, wordDelay.length));
        // Arrays.copyOf makes a new array even when nothing is cut, so the caller's arrays are
        // never changed.
        words = Arrays.copyOf(words, length);
        wordBegin = Arrays.copyOf(wordBegin, length);
        wordDelay = Arrays.copyOf(wordDelay, length);
    }

    /**
     * Until checkAndResize runs, these return the arrays that were passed in.
     */
    public String[] getRowWords() {
        return words;
    }

    public long[] getRowWordBegin() {
        return wordBegin;
    }

    public long[] getRowWordDelay() {
        return wordDelay;
    }
}

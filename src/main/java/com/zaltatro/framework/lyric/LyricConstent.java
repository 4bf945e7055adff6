package com.zaltatro.framework.lyric;

public class LyricConstent {
    /** Drawn when no lyric is loaded. */
    public static final String defaultMsg = "No lyric";
}

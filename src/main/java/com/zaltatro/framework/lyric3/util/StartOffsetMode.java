package com.zaltatro.framework.lyric3.util;

/**
 * Where the playing cell sits: first row, second row, middle, or a custom offset.
 */
public enum StartOffsetMode {
    FIRST, SECOND, MIDDLE, CUSTOM
}

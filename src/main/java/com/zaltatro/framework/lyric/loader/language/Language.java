/*
 * Which text of a lyric a cell holds: original, translation or transliteration.
 */
package com.zaltatro.framework.lyric.loader.language;

public enum Language {
    Origin, Translation, Transliteration
}

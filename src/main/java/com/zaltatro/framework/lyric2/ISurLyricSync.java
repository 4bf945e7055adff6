package com.zaltatro.framework.lyric2;

/**
 * Receives the play time a lyric is synced to.
 */
public interface ISurLyricSync {
    /**
     * Time in milliseconds: the example passes 3500 for 3.5 s.
     */
    void syncLyric2(long currentPlayTime);
}

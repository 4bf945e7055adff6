package com.zaltatro.android.watch.lite.common.music.entity;

/**
 * A song of a network song list.
 */
public class KGSong {
    /**
     * Set once in the constructor and never changed, so h() always returns it.
     */
    private final long id;

    public KGSong(long id) {
        this.id = id;
    }

    /**
     * The song's id.
     */
    public long h() {
        return id;
    }
}

package com.zaltatro.android.watch.lite.common.music.entity;

/**
 * A song as a list shows it.
 */
public class KGMusicForUI {
}

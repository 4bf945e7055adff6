/*
 * How the lyric view draws rows; CUSTOM uses a supplied IDrawer.
 */
package com.zaltatro.framework.lyric3.util;

public enum DrawerMode {
    NORMAL, MARQUEE, CUSTOM
}

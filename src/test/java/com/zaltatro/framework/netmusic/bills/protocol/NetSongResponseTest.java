/*
 * Tests NetSongResponse's status check and its isSame comparison, using responses built from a
 * status and a list of song ids. isSame holds only for equal statuses and non-empty, equal-length
 * lists whose ids match position by position.
 */
package com.zaltatro.framework.netmusic.bills.protocol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltatro.android.watch.lite.common.music.entity.KGSong;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NetSongResponseTest {
    private static NetSongResponse response(int status, long... ids) {
        NetSongResponse r = new NetSongResponse();
        r.setStatus(status);
        ArrayList<KGSong> songs = new ArrayList<>();
        for (long id : ids) {
            songs.add(new KGSong(id));
        }
        r.setSongs(songs);
        return r;
    }

    @Test
    public void onlyStatusOneIsSuccess() {
        // A response that never had its status set is not a success, and neither is status 0.
        assertFalse(new NetSongResponse().isSuccess());
        assertTrue(response(1).isSuccess());
        assertFalse(response(0).isSuccess());
    }

    @Test
    public void sameWhenStatusAndSongIdsMatchInOrder() {
        assertTrue(response(1, 10, 20).isSame(response(1, 10, 20)));
        // The same ids in reverse order are not the same.
        assertFalse(response(1, 10, 20).isSame(response(1, 20, 10)));
        assertFalse(response(1, 10, 20).isSame(response(0, 10, 20)));
    }

    @Test
    public void emptyMissingOrUnequalListsAreNeverTheSame() {
        // Two responses with empty lists, or with no list set at all, are not the same even when
        // their statuses match.
        assertFalse(response(1).isSame(response(1)));
        assertFalse(new NetSongResponse().isSame(new NetSongResponse()));
        // A list with one more id differs, whichever side has the extra id.
        assertFalse(response(1, 10).isSame(response(1, 10, 20)));
        assertFalse(response(1, 10, 20).isSame(response(1, 10)));
    }
}

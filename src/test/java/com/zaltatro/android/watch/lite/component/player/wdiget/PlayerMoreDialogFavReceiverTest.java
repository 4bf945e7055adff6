/*
 * Checks which callback PlayerMoreDialogFavReceiver calls for each broadcast action, recording
 * every call in order as a string such as "c" or "dtrue". One test registers the receiver for five
 * actions and broadcasts each. The other calls onReceive directly, with an Intent that has no
 * action and with null.
 */
package com.zaltatro.android.watch.lite.component.player.wdiget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import c.a.a.a.a.b.j.n.f;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerMoreDialogFavReceiverTest {
    /**
     * JUnit builds a new instance per test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private final PlayerMoreDialogFavReceiver receiver = new PlayerMoreDialogFavReceiver(new f() {
        @Override
        public void c() {
            calls.add("c");
        }

        @Override
        public void d(boolean listReady) {
            calls.add("d" + listReady);
        }
    });

    private void send(Context context, String action) {
        context.sendBroadcast(new Intent(action));
        // Broadcasts are delivered on the main looper. Idling it after each send runs that
        // delivery before the next send, which keeps the calls in send order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registeredReceiverCallsTheCallbackForEachAction() {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltatro.android.update_fav_btn_state");
        filter.addAction("com.zaltatro.young.watch.metachanged");
        filter.addAction("com.zaltatro.android.cloud_music_delete_success");
        filter.addAction("com.zaltatro.android.mymusic.fav.list_id_done");
        filter.addAction("com.zaltatro.android.unknown");
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app, which is where
        // these sends come from.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        send(context, "com.zaltatro.android.update_fav_btn_state");
        send(context, "com.zaltatro.young.watch.metachanged");
        send(context, "com.zaltatro.android.cloud_music_delete_success");
        send(context, "com.zaltatro.android.mymusic.fav.list_id_done");
        send(context, "com.zaltatro.android.unknown");

        // The favourite-state and cloud-delete actions give d(false), the song change gives c(),
        // the list-ready action gives d(true), and the unknown action gives nothing.
        assertEquals(List.of("dfalse", "c", "dfalse", "dtrue"), calls);
    }

    @Test
    public void intentWithoutActionOrNoIntentCallsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        receiver.onReceive(context, new Intent());
        receiver.onReceive(context, null);
        assertEquals(List.of(), calls);
    }
}

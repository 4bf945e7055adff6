/*
 * Forwards four broadcast actions to the callback: three of them call d with a boolean flag and
 * one calls c. Intents with no action, or with any other action, are ignored.
 */
package com.zaltatro.android.watch.lite.component.player.wdiget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import c.a.a.a.a.b.j.n.f

class PlayerMoreDialogFavReceiver(val callback: f) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or a missing action returns here before any callback is made.
        val action = intent?.action ?: return
        when (action) {
            "com.zaltatro.android.update_fav_btn_state" -> {
                callback.d(false)
            }
            "com.zaltatro.young.watch.metachanged" -> {
                callback.c()
            }
            "com.zaltatro.android.cloud_music_delete_success" -> {
                callback.d(false)
            }
            "com.zaltatro.android.mymusic.fav.list_id_done" -> {
                // Only this action passes true to d; the other two d actions pass false.
                callback.d(true)
            }
            else -> {}
        }
    }

}

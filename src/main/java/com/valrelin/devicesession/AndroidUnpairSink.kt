/*
 * Records an unpair by saving its reason and a timestamp to plain SharedPreferences, wiping the
 * encrypted session credentials, and then notifying any registered listener. The companion lets
 * callers read that record back and reset it.
 */
package com.valrelin.devicesession

import android.content.Context

import com.valrelin.devicesession.session.UnpairSink

import java.time.Instant

/**
 * UnpairSink: persist the reason and the time of the unpair, and clear the
 * stored credentials.
 */
class AndroidUnpairSink(context: Context) : UnpairSink {
    private val app = context.applicationContext

    override fun onUnpair(reason: String) {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_REASON, reason)
            .putString(KEY_AT, Instant.now().toString())
            .apply()
        // Drop the stored credentials.
        EncryptedSessionStore(app).clear()
        // Notification comes last and inside runCatching. The record and the wipe are already
        // done, so a missing or throwing listener cannot undo them or propagate an error.
        runCatching { SessionSignals.onUnpair?.invoke(reason) }
    }

    companion object {
        private const val PREFS = "home_widgets_unpair"
        private const val KEY_REASON = "reason"
        private const val KEY_AT = ""

        fun read(context: Context): Pair<String, String>? {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Returns null when no reason was ever saved or after clear. Otherwise it returns the
            // reason with the stored time, or an empty time.
            val reason = prefs.getString(KEY_REASON, null) ?: return null
            return reason to (prefs.getString(KEY_AT, "") ?: "")
        }

        fun clear(context: Context) {
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().clear().apply()
        }
    }
}

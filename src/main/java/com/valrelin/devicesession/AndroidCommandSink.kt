package com.valrelin.devicesession

import android.content.Context

import com.valrelin.devicesession.session.CommandSink

/**
 * CommandSink bridge. Commands are handed to JS via [SessionSignals.onCommand],
 * or persisted as a pending queue (SharedPreferences, drained later by
 * [drain]) when no consumer is registered or delivery fails.
 */
class AndroidCommandSink(context: Context) : CommandSink {
    private val app = context.applicationContext

    override fun onCommand(type: String) {
        val delivered = runCatching {
            SessionSignals.onCommand?.invoke(type) != null
        }.getOrDefault(false)
        if (!delivered) {
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val existing = prefs.getString(KEY_PENDING, "") ?: ""
            val next = if (existing.isEmpty()) type else "$existing\n$type"
            prefs.edit().putString(KEY_PENDING, next).apply()
        }
    }

    companion object {
        private const val PREFS = "home_widgets_pending_commands"
        private const val KEY_PENDING = "pending"

        /**
         * Drain the queued commands, returning them and clearing the queue.
         */
        fun drain(context: Context): List<String> {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val existing = prefs.getString(KEY_PENDING, "").orEmpty()
            if (existing.isNotEmpty()) prefs.edit().remove(KEY_PENDING).apply()
            return existing.split("\n").filter { it.isNotBlank() }
        }
    }
}

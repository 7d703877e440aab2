/*
 * Implements SessionStore by keeping the credential JSON as a single encrypted preference entry.
 * Reads, writes and clears each touch only that one key.
 */
package com.valrelin.devicesession

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.valrelin.devicesession.session.SessionStore

/**
 * Session credentials in Android EncryptedSharedPreferences (Android Keystore
 * master key, AES256-SIV keys, AES256-GCM values), stored as a single JSON
 * string under one key.
 */
class EncryptedSessionStore(context: Context) : SessionStore {
    /**
     * The master key and the named preference file are opened on construction. Every instance,
     * whether built by DeviceSession or by AndroidUnpairSink, therefore shares the same stored
     * credentials.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context.applicationContext,
        "home_widgets_device_session",
        MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    override fun readCredentials(): String? = prefs.getString(KEY, null)

    override fun writeCredentials(json: String) {
        // apply commits asynchronously, so a write is not guaranteed to be on disk when this
        // returns.
        prefs.edit().putString(KEY, json).apply()
    }

    override fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "device_credentials"
    }
}

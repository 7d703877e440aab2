/*
 * Lazily builds one process-wide DeviceSessionManager and caches it in an atomic reference. The
 * manager is wired with the encrypted store, the HTTP client, the Android unpair and command
 * sinks, and endpoints derived from the stored identity. rebuild empties the cache so the next
 * build re-reads the identity.
 */
package com.valrelin.devicesession

import android.content.Context

import com.valrelin.devicesession.session.DeviceSessionManager
import com.valrelin.devicesession.session.SessionEndpoints

import java.util.concurrent.atomic.AtomicReference

/**
 * Process-wide [DeviceSessionManager] cache.
 */
object DeviceSession {
    private val ref = AtomicReference<DeviceSessionManager?>(null)
    private val endpointsRef = AtomicReference<SessionEndpoints?>(null)

    fun get(context: Context): DeviceSessionManager {
        ref.get()?.let { return it }
        val app = context.applicationContext
        val endpoints = endpointsFor(app)
        val manager = DeviceSessionManager(
            store = EncryptedSessionStore(app),
            http = HttpUrlSessionHttp(),
            endpoints = endpoints,
            unpairSink = AndroidUnpairSink(app),
            commandSink = AndroidCommandSink(app),
        )
        // When two threads race through get, only the first manager is stored. Both then return
        // that stored instance, and the other one is dropped.
        ref.compareAndSet(null, manager)
        endpointsRef.set(endpoints)
        return ref.get()!!
    }

    /**
     * Drop the cached instance and rebuild with up-to-date endpoints.
     */
    fun rebuild(context: Context) {
        ref.set(null)
        endpointsRef.set(null)
        get(context)
    }

    /**
     * Endpoint derivation from the stored device identity. Token exchange is
     * null when no base for it is stored.
     */
    private fun endpointsFor(context: Context): SessionEndpoints {
        val identity = DeviceIdentityStore.read(context)
        // A trailing slash is trimmed, so "base/" yields "base/device/v1/auth/login". With no
        // identity or no device-api entry, the string is empty and the paths begin with "/device".
        val device = identity?.services?.get("device-api")?.trimEnd('/') ?: ""
        val command = identity?.services?.get("command-api")?.trimEnd('/')
        return SessionEndpoints(
            authLogin = "$device/device/v1/auth/login",
            heartbeat = "$device/device/v1/devices/me/heartbeat",
            tokenExchange = command?.let { "$it/device/v1/token-exchange" },
        )
    }
}

/*
 * Declares what DeviceSessionManager works through: a store for the credentials JSON, the HTTP
 * transport and the sinks for commands and unpairing. It also holds the value types for answers,
 * endpoints and refresh outcomes.
 */
package com.valrelin.devicesession.session

import java.io.IOException

/** Where the session credentials JSON lives. */
interface SessionStore {
    fun readCredentials(): String?
    fun writeCredentials(json: String)
    fun clear()
}

/** Receives each command type the server hands out. */
interface CommandSink {
    fun onCommand(type: String)
}

/** Told when the server definitively rejects the device. */
interface UnpairSink {
    fun onUnpair(reason: String)
}

/** The session's HTTP: a JSON POST, with a bearer token when one is given. */
interface SessionHttp {
    @Throws(IOException::class)
    fun postJson(url: String, body: String, bearer: String?): SessionResponse
}

data class SessionResponse(val status: Int, val body: String)

data class SessionEndpoints(
    val authLogin: String,
    val heartbeat: String,
    val tokenExchange: String?,
)

/**
 * TransientFailure leaves the stored credentials untouched. DefinitiveRejected follows a told
 * unpair sink, or comes back at once when no credentials are stored.
 */
sealed class RefreshResult {
    data object Refreshed : RefreshResult()
    data object TransientFailure : RefreshResult()
    data object DefinitiveRejected : RefreshResult()
}

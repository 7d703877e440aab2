/*
 * Keeps a device logged in by posting its stored id and secret to the login endpoint. It writes
 * the access token, its expiry and an optional socket token back into the same credentials JSON.
 * Heartbeats use that stored token and pass each command type in the answer to the command sink. A
 * 401 or 403 at login is definitive and goes to the unpair sink. Any other status, or no answer at
 * all, is transient and writes nothing.
 */
package com.valrelin.devicesession.session

import org.json.JSONObject

import java.io.IOException

/**
 * Logs in with the stored device credentials, keeps the tokens beside them and
 * sends heartbeats whose answers carry the commands for this device.
 */
class DeviceSessionManager(
    private val store: SessionStore,
    private val http: SessionHttp,
    private val endpoints: SessionEndpoints,
    private val unpairSink: UnpairSink,
    private val commandSink: CommandSink,
) {
    /** Milliseconds until the token is due for refresh; 0 when there is none. */
    fun nextRefreshDelayMs(): Long {
        // Without an access token the delay is 0, meaning refresh now. An expiry 3,600,000 ms
        // ahead gives 3,540,000, because of the one-minute lead. A past expiry is clamped to 0.
        val expiresAt = credentials()?.takeIf { it.has(ACCESS_TOKEN) }?.optLong(EXPIRES_AT) ?: return 0
        return (expiresAt - REFRESH_LEAD_MS - System.currentTimeMillis()).coerceAtLeast(0)
    }

    fun refreshNow(invalidateSocket: Boolean): RefreshResult {
        val credentials = credentials() ?: return RefreshResult.DefinitiveRejected
        val login = JSONObject()
            .put("deviceId", credentials.optString("deviceId"))
            .put("deviceSecret", credentials.optString("deviceSecret"))
        val response = post(endpoints.authLogin, login.toString(), null)
            ?: return RefreshResult.TransientFailure
        when (response.status) {
            200 -> Unit
            401, 403 -> {
                // The reason comes from the answer's JSON and falls back to "rejected" when the
                // body is not JSON or has no reason.
                unpairSink.onUnpair(runCatching { JSONObject(response.body).getString("reason") }.getOrDefault("rejected"))
                return RefreshResult.DefinitiveRejected
            }
            else -> return RefreshResult.TransientFailure
        }
        val answer = JSONObject(response.body)
        val token = answer.getString(ACCESS_TOKEN)
        credentials.put(ACCESS_TOKEN, token)
            .put(EXPIRES_AT, System.currentTimeMillis() + answer.getLong("expiresIn") * 1000)
        val exchange = endpoints.tokenExchange
        // A socket token is fetched only when there is an exchange endpoint, and only when asked
        // to renew it or when none is held. The old token is removed first, so a failed exchange
        // leaves none stored. The login still counts as Refreshed.
        if (exchange != null && (invalidateSocket || !credentials.has(SOCKET_TOKEN))) {
            credentials.remove(SOCKET_TOKEN)
            post(exchange, "{}", token)?.takeIf { it.status == 200 }
                ?.let { runCatching { credentials.put(SOCKET_TOKEN, JSONObject(it.body).getString("token")) } }
        }
        store.writeCredentials(credentials.toString())
        return RefreshResult.Refreshed
    }

    fun runHeartbeat() {
        // The heartbeat logs in first when no access token is held. A 401 on the heartbeat earns
        // one more login and one resend, never a second retry.
        if (credentials()?.has(ACCESS_TOKEN) != true &&
            refreshNow(invalidateSocket = false) != RefreshResult.Refreshed
        ) return
        var response = sendHeartbeat() ?: return
        if (response.status == 401) {
            if (refreshNow(invalidateSocket = false) != RefreshResult.Refreshed) return
            response = sendHeartbeat() ?: return
        }
        if (response.status != 200) return
        val commands = JSONObject(response.body).optJSONArray("commands") ?: return
        for (i in 0 until commands.length()) {
            commandSink.onCommand(commands.getJSONObject(i).getString("type"))
        }
    }

    /**
     * The credentials are reread on every call, so the resend after a login carries the new token.
     */
    private fun sendHeartbeat() = post(endpoints.heartbeat, "{}", credentials()?.optString(ACCESS_TOKEN))

    private fun credentials() = store.readCredentials()?.let { JSONObject(it) }

    private fun post(url: String, body: String, bearer: String?) = try {
        http.postJson(url, body, bearer)
    } catch (_: IOException) {
        null
    }

    private companion object {
        const val ACCESS_TOKEN = "accessToken"
        const val EXPIRES_AT = "expiresAt"
        const val SOCKET_TOKEN = "socketToken"
        const val REFRESH_LEAD_MS = 60_000L
    }
}

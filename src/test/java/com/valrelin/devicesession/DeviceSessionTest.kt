/*
 * Exercises the device session against a local DeviceApiServer: identity and encrypted credential
 * storage, token refresh and socket exchange, rejection handling, heartbeats with command
 * delivery, and the periodic worker. pair() writes identity and credentials, rebuilds the session
 * and clears the server's request log, so request assertions see only what the test itself caused.
 * tearDown closes the server and clears both SessionSignals callbacks, since they are process-wide
 * and would otherwise carry into the next test.
 */
package com.valrelin.devicesession

import android.content.Context

import androidx.work.WorkerParameters

import com.valrelin.devicesession.server.DeviceApiServer
import com.valrelin.devicesession.session.DeviceSessionManager
import com.valrelin.devicesession.session.RefreshResult

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DeviceSessionTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = DeviceApiServer().apply { addDevice(DEVICE, SECRET) }

    @After
    fun tearDown() {
        server.close()
        SessionSignals.onCommand = null
        SessionSignals.onUnpair = null
    }

    private fun pair(commandApi: Boolean = true, secret: String = SECRET): DeviceSessionManager {
        // The device-api base has a trailing slash, yet the asserted paths match LOGIN exactly, so
        // endpoint URLs are built without a doubled slash.
        val services = mutableMapOf<String, Any?>("device-api" to "${server.baseUrl}/")
        // Leaving command-api out means the rebuilt session makes no exchange request, as the
        // refresh test shows.
        if (commandApi) services["command-api"] = server.baseUrl
        DeviceIdentityStore.write(context, DeviceIdentityStore.fromMap(mapOf("tenantId" to "t1", "services" to services)))
        EncryptedSessionStore(context).writeCredentials("""{"deviceId":"$DEVICE","deviceSecret":"$secret"}""")
        DeviceSession.rebuild(context)
        server.requests.clear()
        return DeviceSession.get(context)
    }

    private fun credentials() = JSONObject(EncryptedSessionStore(context).readCredentials()!!)

    @Test
    fun identityIsBuiltFromAMapWrittenAndReadBack() {
        val services = mapOf("device-api" to "https://d.test", "command-api" to "https://c.test")
        val identity = DeviceIdentityStore.fromMap(
            mapOf("tenantId" to "t1", "themeId" to 7, "layoutId" to null, "publicBaseUrl" to "https://shop.test", "services" to services),
        )
        // themeId 7 comes back as the string "7" and the null layoutId as an empty string.
        assertEquals(PairedIdentity("t1", "7", "", "https://shop.test", services), identity)
        DeviceIdentityStore.write(context, identity)
        assertEquals(identity, DeviceIdentityStore.read(context))
    }

    @Test
    fun credentialsAreStoredEncryptedReadByANewStoreAndCleared() {
        EncryptedSessionStore(context).writeCredentials(SECRET)
        assertEquals(SECRET, EncryptedSessionStore(context).readCredentials())
        // The raw preferences must hold neither the secret nor the plain key name
        // device_credentials, so both keys and values are stored encrypted.
        val file = context.getSharedPreferences("home_widgets_device_session", Context.MODE_PRIVATE).all.toString()
        assertFalse(file.contains(SECRET) || file.contains("device_credentials"))
        EncryptedSessionStore(context).clear()
        assertNull(EncryptedSessionStore(context).readCredentials())
    }

    @Test
    fun refreshKeepsTheTokenAndExchangesASocketTokenOnlyWithACommandBase() {
        val manager = pair()
        assertEquals(0, manager.nextRefreshDelayMs())
        assertEquals(RefreshResult.Refreshed, manager.refreshNow(invalidateSocket = false))
        // The test server's token lasts 3600 seconds, and the one-minute lead leaves about
        // 3,540,000 ms. The range allows up to ten seconds for the login itself.
        assertTrue(manager.nextRefreshDelayMs() in 3_530_000..3_540_000)
        val socket = credentials().getString("socketToken")
        // The first refresh holds no socket token, so it exchanges one even with invalidateSocket
        // false.
        assertEquals(listOf(LOGIN, EXCHANGE), server.requests)

        // A second refresh keeps the held socket token. Only invalidateSocket true replaces it
        // with a new one.
        manager.refreshNow(invalidateSocket = false)
        assertEquals(socket, credentials().getString("socketToken"))
        manager.refreshNow(invalidateSocket = true)
        assertNotEquals(socket, credentials().getString("socketToken"))

        // Without command-api there is no exchange endpoint, so even invalidateSocket true ends
        // with one login and no socket token.
        val withoutCommandBase = pair(commandApi = false)
        assertEquals(RefreshResult.Refreshed, withoutCommandBase.refreshNow(invalidateSocket = true))
        assertFalse(credentials().has("socketToken"))
        assertEquals(listOf(LOGIN), server.requests)
    }

    @Test
    fun rejectionUnpairsWhileNoAnswerKeepsTheCredentials() {
        val told = mutableListOf<String>()
        SessionSignals.onUnpair = { told += it }
        val manager = pair()
        // A revoked device gets a 403 with reason "revoked" at login. The unpair record holds that
        // reason and a time that Instant.parse must accept.
        server.revoke(DEVICE)
        assertEquals(RefreshResult.DefinitiveRejected, manager.refreshNow(invalidateSocket = false))
        val (reason, at) = AndroidUnpairSink.read(context)!!
        assertEquals("revoked", reason)
        Instant.parse(at)
        // The credentials are gone after the rejection, so the second refreshNow sends nothing and
        // the log keeps a single login.
        assertNull(EncryptedSessionStore(context).readCredentials())
        assertEquals(RefreshResult.DefinitiveRejected, manager.refreshNow(invalidateSocket = false))
        assertEquals(listOf(LOGIN), server.requests)

        // A wrong secret gets a 401 with an empty body, so the unpair reason falls back to
        // "rejected".
        pair(secret = "wrong").refreshNow(invalidateSocket = false)
        assertEquals(listOf("revoked", "rejected"), told)
        AndroidUnpairSink.clear(context)
        assertNull(AndroidUnpairSink.read(context))

        val unanswered = pair()
        // With the server closed the login gets no answer, so the result is transient and the
        // stored secret survives.
        server.close()
        assertEquals(RefreshResult.TransientFailure, unanswered.refreshNow(invalidateSocket = false))
        assertEquals(SECRET, credentials().getString("deviceSecret"))
    }

    @Test
    fun heartbeatHandsCommandsToJsOrQueuesThemAndIsSentAgainAfterA401() {
        val manager = pair(commandApi = false)
        val received = mutableListOf<String>()
        SessionSignals.onCommand = { received += it }
        server.queueCommand(DEVICE, "refresh-widgets")
        server.queueCommand(DEVICE, "sync-layout")
        // No access token is held yet, so this heartbeat logs in first. Both queued commands reach
        // the JS callback in queue order.
        manager.runHeartbeat()
        assertEquals(listOf("refresh-widgets", "sync-layout"), received)

        SessionSignals.onCommand = null
        server.queueCommand(DEVICE, "a")
        server.queueCommand(DEVICE, "b")
        // With no callback set, the commands stay on the Android side. drain returns them in order
        // and empties the queue, so the next drain is empty.
        manager.runHeartbeat()
        assertEquals(listOf("a", "b"), AndroidCommandSink.drain(context))
        assertEquals(emptyList<String>(), AndroidCommandSink.drain(context))

        // The server never issued "stale", so the heartbeat gets a 401, logs in once and is sent
        // again, as the request log shows.
        val stale = credentials().put("accessToken", "stale")
        EncryptedSessionStore(context).writeCredentials(stale.toString())
        server.requests.clear()
        manager.runHeartbeat()
        assertEquals(listOf(HEARTBEAT, LOGIN, HEARTBEAT), server.requests)
    }

    @Test
    fun workerRefreshesNearExpiryElseSendsAHeartbeatAndIsScheduledOnce() {
        pair(commandApi = false)
        // A 30-second token sits inside the one-minute lead, so the next worker run logs in again
        // rather than only sending a heartbeat.
        server.tokenLifetimeSeconds = 30
        val received = LinkedBlockingQueue<String>()
        SessionSignals.onCommand = { received += it }
        server.queueCommand(DEVICE, "first")
        DeviceSessionWorker.ensureScheduled(context)
        assertEquals("first", received.poll(20, TimeUnit.SECONDS))
        server.tokenLifetimeSeconds = 3600
        server.queueCommand(DEVICE, "second")
        // Scheduling again keeps the existing periodic work and starts no new run, so "second"
        // does not arrive within a second.
        DeviceSessionWorker.ensureScheduled(context)
        assertNull(received.poll(1, TimeUnit.SECONDS))
        DeviceSessionWorker.cancel(context)
        // After cancel, scheduling starts a fresh run at once. The 30-second token makes it log
        // in, now for 3600 seconds, and then send the heartbeat that delivers "second".
        DeviceSessionWorker.ensureScheduled(context)
        assertEquals("second", received.poll(20, TimeUnit.SECONDS))
        DeviceSessionWorker.cancel(context)
        // Called directly with a 3600-second token, doWork sends only a heartbeat, the last entry
        // in the log.
        DeviceSessionWorker(context, WorkerParameters()).doWork()
        assertEquals(listOf(LOGIN, HEARTBEAT, LOGIN, HEARTBEAT, HEARTBEAT), server.requests)
    }

    private companion object {
        const val DEVICE = "device-1"
        const val SECRET = "s3cret"
        const val LOGIN = "/device/v1/auth/login"
        const val HEARTBEAT = "/device/v1/devices/me/heartbeat"
        const val EXCHANGE = "/device/v1/token-exchange"
    }
}

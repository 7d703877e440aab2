/*
 * Walks a paired device through its session against a local DeviceApiServer. The identity and
 * credentials are written before DeviceSession.rebuild, so the rebuilt session reads them. The
 * worker then delivers two queued commands to the JS callback. A heartbeat with no callback leaves
 * a third command on the Android side. A revocation ends in an unpair record.
 */
package com.valrelin.examples

import com.valrelin.devicesession.AndroidCommandSink
import com.valrelin.devicesession.AndroidUnpairSink
import com.valrelin.devicesession.DeviceIdentityStore
import com.valrelin.devicesession.DeviceSession
import com.valrelin.devicesession.DeviceSessionWorker
import com.valrelin.devicesession.EncryptedSessionStore
import com.valrelin.devicesession.SessionSignals
import com.valrelin.devicesession.server.DeviceApiServer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Does the pairing's and the JS bridge's part: `mvn -q test -Dtest=DeviceSessionExample`. */
@RunWith(RobolectricTestRunner::class)
class DeviceSessionExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        DeviceApiServer().use { server ->
            server.addDevice("device-1", "secret-1")
            server.queueCommand("device-1", "refresh-widgets")
            server.queueCommand("device-1", "sync-layout")
            val services = mapOf("device-api" to server.baseUrl, "command-api" to server.baseUrl)
            DeviceIdentityStore.write(context, DeviceIdentityStore.fromMap(mapOf("tenantId" to "t1", "services" to services)))
            EncryptedSessionStore(context).writeCredentials("""{"deviceId":"device-1","deviceSecret":"secret-1"}""")
            DeviceSession.rebuild(context)

            // The latch counts the two commands queued before scheduling, and the wait is capped
            // at 20 seconds.
            val arrived = CountDownLatch(2)
            SessionSignals.onCommand = { println("command: $it"); arrived.countDown() }
            SessionSignals.onUnpair = { println("unpaired: $it") }
            DeviceSessionWorker.ensureScheduled(context)
            arrived.await(20, TimeUnit.SECONDS)

            // With the callback cleared, the command returned by this heartbeat is kept for
            // AndroidCommandSink.drain, as the device session test also asserts.
            SessionSignals.onCommand = null
            server.queueCommand("device-1", "reload-theme")
            DeviceSession.get(context).runHeartbeat()
            println("queued: ${AndroidCommandSink.drain(context)}")

            // After the revocation the forced login gets a 403, so the refresh prints
            // DefinitiveRejected and the unpair record holds the server's reason.
            server.revoke("device-1")
            println("revoked, refresh: ${DeviceSession.get(context).refreshNow(invalidateSocket = true)}")
            println("unpair: ${AndroidUnpairSink.read(context)}")
            DeviceSessionWorker.cancel(context)
        }
    }
}

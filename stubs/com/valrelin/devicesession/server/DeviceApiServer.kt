// Stand-in for the app's device API and command service (servers that aren't
// here): one HTTP server on 127.0.0.1, at a port the system picks.
package com.valrelin.devicesession.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import org.json.JSONArray
import org.json.JSONObject

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class DeviceApiServer(@Volatile var tokenLifetimeSeconds: Long = 3600) : AutoCloseable {
    private class Device(val secret: String, var revoked: Boolean = false, val commands: MutableList<String> = mutableListOf())

    private val devices = mutableMapOf<String, Device>()
    private val tokens = mutableMapOf<String, Pair<Device, Long>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The paths of the requests answered, in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** What a caller stores as the device-api and command-api services. */
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/device/v1/") { exchange ->
            exchange.use {
                requests += exchange.requestURI.path
                val (status, json) = synchronized(this) { answer(exchange) }
                val body = json.toString().toByteArray()
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.write(body)
            }
        }
        server.start()
    }

    @Synchronized
    fun addDevice(id: String, secret: String) {
        devices[id] = Device(secret)
    }

    @Synchronized
    fun revoke(id: String) {
        devices.getValue(id).revoked = true
    }

    @Synchronized
    fun queueCommand(id: String, type: String) {
        devices.getValue(id).commands += type
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange): Pair<Int, JSONObject> {
        val path = exchange.requestURI.path
        if (path == "/device/v1/auth/login") {
            val login = JSONObject(exchange.requestBody.reader().readText())
            val device = devices[login.optString("deviceId")]
            if (device == null || device.secret != login.optString("deviceSecret")) return 401 to JSONObject()
            if (device.revoked) return 403 to JSONObject().put("reason", "revoked")
            val token = UUID.randomUUID().toString()
            tokens[token] = device to System.currentTimeMillis() + tokenLifetimeSeconds * 1000
            return 200 to JSONObject().put("accessToken", token).put("expiresIn", tokenLifetimeSeconds)
        }
        val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val (device, expiresAt) = tokens[bearer] ?: return 401 to JSONObject()
        return when {
            expiresAt <= System.currentTimeMillis() -> 401 to JSONObject()
            device.revoked -> 403 to JSONObject().put("reason", "revoked")
            path == "/device/v1/token-exchange" -> 200 to JSONObject().put("token", UUID.randomUUID().toString())
            path == "/device/v1/devices/me/heartbeat" -> {
                val commands = JSONArray(device.commands.map { JSONObject().put("type", it) })
                device.commands.clear()
                200 to JSONObject().put("commands", commands)
            }
            else -> 404 to JSONObject()
        }
    }
}

/*
 * Sends each session POST over a new HttpURLConnection and returns the status with the body text.
 * For statuses of 400 and up the body is read from the error stream.
 */
package com.valrelin.devicesession

import com.valrelin.devicesession.session.SessionHttp
import com.valrelin.devicesession.session.SessionResponse

import java.net.HttpURLConnection
import java.net.URL

/**
 * [SessionHttp] over [HttpURLConnection]: JSON POSTs with an optional bearer
 * token. Throws IOException when no answer comes back.
 */
class HttpUrlSessionHttp : SessionHttp {
    override fun postJson(url: String, body: String, bearer: String?): SessionResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // A connect or read timeout surfaces as an IOException, which
            // DeviceSessionManager.post turns into a missing answer.
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Content-Type", "application/json")
            bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            connection.outputStream.use { it.write(body.toByteArray()) }
            val status = connection.responseCode
            // errorStream may be null, and a missing stream gives an empty body, so a 401 still
            // comes back as a response with its status.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            return SessionResponse(status, stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            // The finally disconnects both after a return and after a thrown IOException.
            connection.disconnect()
        }
    }
}

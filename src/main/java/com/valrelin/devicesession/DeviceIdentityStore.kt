/*
 * Converts a paired identity to and from one JSON string kept under a single SharedPreferences
 * key, and builds one from a loosely typed map. write serializes four string fields plus a nested
 * services object. read parses it back, filling absent fields with empty strings, and yields null
 * when nothing is stored or the string cannot be parsed.
 */
package com.valrelin.devicesession

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

/**
 * Persists the device identity (tenant + service base URLs) as JSON in
 * SharedPreferences.
 */
object DeviceIdentityStore {
    private const val PREFS = "device_session_identity"
    private const val KEY = "identity_json"

    @Throws(JSONException::class)
    fun write(context: Context, identity: PairedIdentity) {
        val services = JSONObject()
        // Each service entry becomes a property of a nested object, which read walks key by key to
        // rebuild the map.
        identity.services.forEach { (k, v) -> services.put(k, v) }
        val json = JSONObject()
            .put("tenantId", identity.tenantId)
            .put("themeId", identity.themeId)
            .put("layoutId", identity.layoutId)
            .put("publicBaseUrl", identity.publicBaseUrl)
            .put("services", services)
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, json.toString())
            .apply()
    }

    fun read(context: Context): PairedIdentity? {
        val raw = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return null
        // runCatching turns malformed stored JSON into a null result instead of an exception
        // reaching the caller.
        return runCatching {
            val obj = JSONObject(raw)
            val services = obj.optJSONObject("services") ?: JSONObject()
            val map = mutableMapOf<String, String>()
            val keys = services.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                map[k] = services.optString(k, "")
            }
            PairedIdentity(
                tenantId = obj.optString("tenantId", ""),
                themeId = obj.optString("themeId", ""),
                layoutId = obj.optString("layoutId", ""),
                publicBaseUrl = obj.optString("publicBaseUrl", ""),
                services = map,
            )
        }.getOrNull()
    }

    /** Build a [PairedIdentity] from a map of values. */
    @Suppress("UNCHECKED_CAST")
    fun fromMap(map: Map<String, Any?>): PairedIdentity {
        // A services value that is not a map gives an empty map. Each value is stringified, so
        // 8080 becomes "8080" and null becomes an empty string. Missing top-level fields also
        // become empty strings.
        val services = (map["services"] as? Map<String, Any?>)
            ?.mapValues { (_, v) -> v?.toString() ?: "" }
            ?: emptyMap()
        return PairedIdentity(
            tenantId = map["tenantId"]?.toString() ?: "",
            themeId = map["themeId"]?.toString() ?: "",
            layoutId = map["layoutId"]?.toString() ?: "",
            publicBaseUrl = map["publicBaseUrl"]?.toString() ?: "",
            services = services,
        )
    }
}

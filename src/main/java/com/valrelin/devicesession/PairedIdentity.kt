package com.valrelin.devicesession

/**
 * The device identity stored at pairing: tenant, presentation ids and the
 * base URLs of the services (by service name).
 */
data class PairedIdentity(
    val tenantId: String,
    val themeId: String,
    val layoutId: String,
    val publicBaseUrl: String,
    val services: Map<String, String>,
)

/*
 * Display fields for a pairing payload, all defaulting to empty or null.
 */
package com.openai.codexremote

data class PairingPayloadReview(
    val relayDisplay: String = "",
    val realmId: String = "",
    val macDeviceId: String = "",
    val securityLabel: String = "",
    val warning: String? = null,
    val error: String? = null,
)

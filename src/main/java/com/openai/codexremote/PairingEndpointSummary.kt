/*
 * Display fields built by toEndpointSummary, which leaves out the config's secret.
 */
package com.openai.codexremote

data class PairingEndpointSummary(
    val relayDisplay: String,
    val realmId: String,
    val macDeviceId: String,
    val securityLabel: String,
)

/*
 * Builds a display summary from a pairing config: relay host, port and path, with a label chosen
 * by the relay scheme.
 */
package com.openai.codexremote

import java.net.URI

fun PairingConfig.toEndpointSummary(): PairingEndpointSummary {
    val relayUri = runCatching { URI(relay) }.getOrNull()
    val relayHost = relayUri?.host?.takeIf { it.isNotBlank() } ?: relay.removePrefix("ws://").removePrefix("wss://")
    val relayPort = relayUri?.port?.takeIf { it > 0 }?.let { ":$it" }.orEmpty()
    val relayPath = relayUri?.path?.takeIf { it.isNotBlank() && it != "/" }.orEmpty()
    val secure = relay.startsWith("wss://", ignoreCase = true)
    return PairingEndpointSummary(
        relayDisplay = "$relayHost$relayPort$relayPath",
        realmId = realmId,
        macDeviceId = macDeviceId,
        securityLabel = if (secure) "Secure relay + encrypted payloads" else "Local relay + encrypted payloads",
    )
}

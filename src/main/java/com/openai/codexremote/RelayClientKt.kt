@file:JvmName("RelayClientKt")

package com.openai.codexremote

import java.net.URLEncoder

import kotlin.text.Charsets

fun buildRelayWebSocketUrl(
    pairing: PairingConfig,
    deviceId: String,
): String {
    // A relay URL that already has a query gets "&" so a second "?" is never added.
    val separator = if (pairing.relay.contains("?")) "&" else "?"
    val query = listOf(
        "realmId" to pairing.realmId,
        "deviceId" to deviceId,
        "role" to "android",
    ).joinToString("&") { (name, value) ->
        "${urlEncode(name)}=${urlEncode(value)}"
    }
    return pairing.relay + separator + query
}

/**
 * Form encoding turns a space into "+", not "%20".
 */
private fun urlEncode(value: String): String =
    URLEncoder.encode(value, Charsets.UTF_8.name())

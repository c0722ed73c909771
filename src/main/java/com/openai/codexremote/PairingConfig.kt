/*
 * Relay address, realm id and a secret; device id defaults to "mac".
 */
package com.openai.codexremote

data class PairingConfig(
    val relay: String,
    val realmId: String,
    val secret: String,
    val macDeviceId: String = "mac"
)

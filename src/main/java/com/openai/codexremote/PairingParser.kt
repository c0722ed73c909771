/*
 * Turns pairing text, either a pairing URI or a JSON object, into a PairingConfig, and throws when
 * any field fails validation. parse trims the input and picks the branch with isPairingUri. Both
 * branches require version 1 and run the same validators for relay, realm id, secret and Mac
 * device id, which defaults to "mac". wss relays pass freely; ws relays pass only in debug builds,
 * for private hosts, and with an admission-token query key.
 */
package com.openai.codexremote

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONObject

object PairingParser {
    fun parse(raw: String): PairingConfig {
        val trimmed = raw.trim()
        // Only the prefix is checked here. A string with a matching prefix but a bad scheme or
        // host is still rejected by parsePairingUri, and anything else is parsed as JSON.
        if (isPairingUri(trimmed)) {
            return parsePairingUri(trimmed)
        }
        val json = JSONObject(trimmed)
        // optInt gives 0 when v is absent, so a missing version fails with the same message as a
        // wrong one.
        require(json.optInt("v") == 1) { "Unsupported pairing version" }
        val relay = validateRelayUrl(json.getString("relay"))
        val realmId = validateNonBlank(json.getString("realmId"), "Realm id")
        val secret = validateSecret(json.getString("secret"))
        val macDeviceId = validateNonBlank(json.optString("macDeviceId", "mac"), "Mac device id")
        return PairingConfig(relay = relay, realmId = realmId, secret = secret, macDeviceId = macDeviceId)
    }

    private fun parsePairingUri(raw: String): PairingConfig {
        val uri = URI(raw)
        // Scheme and host are compared case-insensitively, as in isPairingUri, and a null scheme
        // or host fails the check.
        require(
            uri.scheme.equals("droidex", ignoreCase = true) ||
                uri.scheme.equals("androidex", ignoreCase = true) ||
                uri.scheme.equals("codexremote", ignoreCase = true)
        ) { "Pairing URI must use droidex scheme" }
        require(uri.host.equals("pair", ignoreCase = true)) { "Pairing URI must target pair" }

        // Duplicate keys keep the last value. A pair without '=' maps its key to an empty string,
        // so "flag" becomes flag to "".
        val params = (uri.rawQuery ?: "")
            .split("&")
            .filter { it.isNotBlank() }
            .associate { pair ->
                val separator = pair.indexOf("=")
                val key = if (separator >= 0) pair.substring(0, separator) else pair
                val value = if (separator >= 0) pair.substring(separator + 1) else ""
                // Decoding happens after splitting, so an encoded %26 or %3D stays inside its
                // value. URLDecoder also turns '+' into a space.
                decodeUriComponent(key) to decodeUriComponent(value)
            }

        require(params["v"]?.toIntOrNull() == 1) { "Unsupported pairing version" }
        // getValue throws NoSuchElementException when a required key is absent.
        val relay = validateRelayUrl(params.getValue("relay"))
        val realmId = validateNonBlank(params.getValue("realmId"), "Realm id")
        val secret = validateSecret(params.getValue("secret"))
        val macDeviceId = validateNonBlank(params["macDeviceId"] ?: "mac", "Mac device id")
        return PairingConfig(relay = relay, realmId = realmId, secret = secret, macDeviceId = macDeviceId)
    }

    private fun decodeUriComponent(value: String): String =
        URLDecoder.decode(value, StandardCharsets.UTF_8.name())

    fun isPairingUri(raw: String): Boolean =
        raw.startsWith("droidex://pair", ignoreCase = true) ||
            raw.startsWith("androidex://pair", ignoreCase = true) ||
            raw.startsWith("codexremote://pair", ignoreCase = true)

    /**
     * Returns the trimmed input string, not a normalized form of the parsed URI.
     */
    private fun validateRelayUrl(relay: String): String {
        val trimmed = relay.trim()
        val uri = runCatching { URI(trimmed) }.getOrNull()
            ?: throw IllegalArgumentException("Relay must be a WebSocket URL")
        require(uri.scheme.equals("ws", ignoreCase = true) || uri.scheme.equals("wss", ignoreCase = true)) {
            "Relay must be a WebSocket URL"
        }
        require(!uri.host.isNullOrBlank()) { "Relay URL must include a host" }
        require(uri.userInfo == null) { "Relay URL must not include user info" }
        require(uri.fragment == null) { "Relay URL must not include a fragment" }
        // Cleartext ws must pass three checks in order: debug build, private host, then admission
        // token.
        if (uri.scheme.equals("ws", ignoreCase = true)) {
            require(BuildConfig.DEBUG) {
                "Release builds require a secure wss:// relay URL."
            }
            require(isPrivateRelayHost(uri.host)) {
                "Cleartext relay URLs are only allowed for private Mac LAN addresses."
            }
            require(hasAdmissionToken(uri)) {
                "Local relay URLs must include a relay admission token"
            }
        }
        return trimmed
    }

    private fun hasAdmissionToken(uri: URI): Boolean {
        val query = uri.rawQuery ?: ""
        if (query.isBlank()) return false
        return query.split("&")
            .map { it.substringBefore("=") }
            .map { decodeUriComponent(it) }
            .any {
                it.equals("access_token", ignoreCase = true) ||
                    it.equals("token", ignoreCase = true) ||
                    it.equals("key", ignoreCase = true) ||
                    it.equals("secret", ignoreCase = true) ||
                    it.equals("relay_token", ignoreCase = true)
            }
    }

    private fun isPrivateRelayHost(host: String?): Boolean {
        val normalizedHost = host?.trim()?.lowercase(Locale.ROOT) ?: ""
        if (normalizedHost == "localhost" || normalizedHost == "::1" || normalizedHost == "[::1]") return true
        if (normalizedHost == "10.0.2.2") return true
        // Non-numeric labels are dropped, so a name like relay.local yields no parts and is
        // rejected.
        val parts = normalizedHost.split(".").mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return false
        return parts[0] == 10 ||
            parts[0] == 127 ||
            (parts[0] == 172 && parts[1] in 16..31) ||
            (parts[0] == 192 && parts[1] == 168) ||
            (parts[0] == 169 && parts[1] == 254)
    }

    private fun validateNonBlank(value: String, label: String): String {
        val trimmed = value.trim()
        require(trimmed.isNotBlank()) { "$label is required" }
        return trimmed
    }

    /**
     * Only the decoded length is checked, and the trimmed text is returned rather than the bytes.
     * A decode failure and a wrong length give the same message.
     */
    private fun validateSecret(secret: String): String {
        val trimmed = secret.trim()
        val decoded = runCatching { Base64Url.decode(trimmed) }.getOrNull()
            ?: throw IllegalArgumentException("Pairing secret must be a 32-byte base64url value")
        require(decoded.size == 32) { "Pairing secret must be a 32-byte base64url value" }
        return trimmed
    }
}

/*
 * Tests PairingParser on both the query-string link and the JSON form, including its exact error
 * message for each broken field. They also check that RemoteCrypto round trips only within one
 * realm, that EncryptedPairingStore trims its payload and clears it, and how RelayClient handles
 * its connection edge cases. Only the last test talks to a local desktop relay; the socket test
 * injects a WebSocket factory that fires onOpen from another thread instead of opening a network
 * connection.
 */
package com.openai.codexremote

import androidx.test.core.app.ApplicationProvider
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingRulesTest {
    /**
     * A valid 32-byte secret in base64url, shared by every test so the parser's length rule
     * passes.
     */
    private val secret = Base64Url.encode(ByteArray(32) { it.toByte() })

    @Test
    fun parserAcceptsTheLinkAndTheJsonForms() {
        val link = "codexremote://pair?v=1&relay=ws%3A%2F%2F127.0.0.1%3A9%2Frelay%3Ftoken%3Dt&realmId=r1&secret=$secret"
        // The relay URL arrives percent-encoded and must come back decoded, and a link without a
        // device id gets "mac".
        assertEquals(PairingConfig("ws://127.0.0.1:9/relay?token=t", "r1", secret, "mac"), PairingParser.parse(link))
        // The JSON form trims the realm id, so " r2 " becomes "r2", and takes its device id from
        // macDeviceId.
        val json = """{"v":1,"relay":"wss://relay.example.org/r","realmId":" r2 ","secret":"$secret","macDeviceId":"desk"}"""
        assertEquals(PairingConfig("wss://relay.example.org/r", "r2", secret, "desk"), PairingParser.parse(json))
    }

    @Test
    fun parserRefusesBadPayloads() {
        val relay = "ws%3A%2F%2F127.0.0.1%3A9%2Frelay%3Ftoken%3Dt"
        // Each payload breaks one rule and must fail with that rule's message: version 2, an http
        // relay, a cleartext relay at a public address, a loopback relay without a token, a blank
        // realm, and a secret that is not 32 bytes.
        listOf(
            "codexremote://pair?v=2&relay=$relay&realmId=r&secret=$secret" to "Unsupported pairing version",
            "codexremote://pair?v=1&relay=http%3A%2F%2F127.0.0.1&realmId=r&secret=$secret" to "Relay must be a WebSocket URL",
            "codexremote://pair?v=1&relay=ws%3A%2F%2F8.8.8.8%2Fr%3Ftoken%3Dt&realmId=r&secret=$secret" to
                "Cleartext relay URLs are only allowed for private Mac LAN addresses.",
            "codexremote://pair?v=1&relay=ws%3A%2F%2F127.0.0.1%2Fr&realmId=r&secret=$secret" to
                "Local relay URLs must include a relay admission token",
            "codexremote://pair?v=1&relay=$relay&realmId=%20&secret=$secret" to "Realm id is required",
            "codexremote://pair?v=1&relay=$relay&realmId=r&secret=c2hvcnQ" to "Pairing secret must be a 32-byte base64url value",
        ).forEach { (raw, message) ->
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { PairingParser.parse(raw) }.message)
        }
        // Text in neither form must fail as well, with any exception type.
        assertThrows(Exception::class.java) { PairingParser.parse("not a pairing") }
    }

    @Test
    fun cryptoRoundTripsAndRefusesAChangedByteOrAnotherRealm() {
        val crypto = RemoteCrypto(secret, "realm")
        val sealed = crypto.encrypt("""{"type":"request"}""")
        assertEquals("""{"type":"request"}""", crypto.decrypt(sealed.nonce, sealed.ciphertext))
        // Flipping the lowest bit of the first ciphertext byte must make decryption fail.
        val bytes = Base64Url.decode(sealed.ciphertext).also { it[0] = (it[0].toInt() xor 1).toByte() }
        assertThrows(Exception::class.java) { crypto.decrypt(sealed.nonce, Base64Url.encode(bytes)) }
        // The same secret under a different realm must not open the message.
        assertThrows(Exception::class.java) { RemoteCrypto(secret, "other").decrypt(sealed.nonce, sealed.ciphertext) }
    }

    @Test
    fun pairingStoreKeepsThePayloadEncryptedUntilCleared() {
        val store = EncryptedPairingStore(ApplicationProvider.getApplicationContext())
        assertNull(store.read())
        // Surrounding spaces are gone when the payload is read back.
        store.save("  payload  ")
        assertEquals("payload", store.read())
        store.clear()
        assertNull(store.read())
    }

    @Test
    fun socketThatOpensBeforeTheFactoryReturnsConnectsAndADropBeforeAnyCollectorIsStillSeen() = runBlocking {
        val pairing = PairingConfig("ws://127.0.0.1:9/relay?token=t", "r1", secret, "mac")
        lateinit var opened: WebSocket
        // The factory fires onOpen on another thread and waits up to 300 ms for it before
        // returning the socket, so the open reaches the client before the factory has returned.
        val client = RelayClient(pairing, webSocketFactory = { _, request, listener ->
            val socket = object : WebSocket {
                override fun request() = request
                override fun queueSize() = 0L
                override fun send(text: String) = true
                override fun send(bytes: ByteString) = true
                override fun close(code: Int, reason: String?) = true
                override fun cancel() = Unit
            }
            val open = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(101).message("Switching Protocols").build()
            // The relay answers on OkHttp's thread while the factory is still returning.
            thread { listener.onOpen(socket, open) }.join(300)
            socket.also { opened = it }
        })
        // connect must still succeed although the open arrived before the socket was handed back.
        client.connect(timeoutMillis = 2_000)
        // The relay goes away before the service's or the screen's collector has started.
        client.onClosed(opened, 1001, "going away")
        // connectionStates must give a late collector the latest state, so the first value seen is
        // disconnected.
        assertEquals("disconnected", withTimeout(2_000) { client.connectionStates.first() })
    }

    @Test
    fun closedClientConnectsAgain() = runBlocking {
        val desktop = startDesktop()
        try {
            val client = RelayClient(PairingParser.parse(desktop.pairingLink))
            // The same client must reconnect after close and still carry requests.
            client.connect()
            client.close()
            client.connect()
            assertTrue(client.request("project.list").has("projects"))
            client.close()
        } finally {
            desktop.stop()
        }
    }
}

/*
 * Keeps one encrypted WebSocket session to a relay and runs request/response calls and a
 * push-event stream over it. The class is its own socket listener. connect() opens the socket and
 * suspends until onOpen completes, or onFailure fails, the shared connectResult. request() parks a
 * deferred under a fresh id in pending, sends an encrypted envelope, and waits until onMessage
 * passes the matching "response" to handleResponse. Socket failures and relay error frames fail
 * every waiting request at once and report "disconnected", unless close() set closedByUser.
 */
package com.openai.codexremote

import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class RelayClient(
    private val pairing: PairingConfig,
    private val deviceId: String = "android-${UUID.randomUUID()}",
    private val httpClient: OkHttpClient = OkHttpClient(),
    private val webSocketFactory: (OkHttpClient, Request, WebSocketListener) -> WebSocket = { client, request, listener ->
        client.newWebSocket(request, listener)
    },
) : WebSocketListener() {
    // Built once from the pairing secret and realm, and used both to encrypt outgoing requests and
    // to decrypt incoming envelopes.
    private val crypto = RemoteCrypto(pairing.secret, pairing.realmId)
    // Starts at 1 and rises by one per request, and is never reset, so numbering continues across
    // reconnects.
    private val seq = AtomicLong(1)
    // An entry lives only while its request() call runs, because that call's finally removes it.
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    // There is no replay, so an event emitted while nobody collects is lost, and tryEmit drops
    // events once the 64 buffer slots are full.
    private val _events = MutableSharedFlow<JSONObject>(extraBufferCapacity = 64)
    // The latest state is replayed, so a collector that starts after a drop still sees it.
    private val _connectionStates = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 8)
    val events: SharedFlow<JSONObject> = _events
    val connectionStates: SharedFlow<String> = _connectionStates

    private var socket: WebSocket? = null
    // Each connect() sets this for the callbacks to complete, and clears it only while it still
    // holds its own deferred, so a finished older call never clears a newer one.
    private var connectResult: CompletableDeferred<Unit>? = null
    @Volatile
    private var closedByUser = false

    suspend fun connect(timeoutMillis: Long = DEFAULT_CONNECT_TIMEOUT_MILLIS) {
        closedByUser = false
        // Cancelling the old socket first makes its late callbacks fail the identity checks
        // against the new socket.
        socket?.cancel()
        socket = null
        val result = CompletableDeferred<Unit>()
        connectResult = result
        _connectionStates.tryEmit("connecting")
        var nextSocket: WebSocket? = null
        try {
            val request = Request.Builder().url(buildRelayWebSocketUrl(pairing, deviceId)).build()
            // Held while the socket is stored, so an onOpen or onFailure that comes first waits for it.
            nextSocket = synchronized(this) { webSocketFactory(httpClient, request, this).also { socket = it } }
            // await returns when onOpen completes the result and rethrows the Throwable passed by
            // onFailure. A timeout yields null, which becomes an error here.
            withTimeoutOrNull(timeoutMillis) { result.await() }
                ?: error("Timed out connecting to relay")
            if (connectResult === result) {
                connectResult = null
            }
        } catch (error: Throwable) {
            if (connectResult === result) {
                connectResult = null
            }
            // This attempt's socket is cleared only if no later connect() has already replaced it.
            if (nextSocket != null && socket === nextSocket) {
                socket = null
            }
            _connectionStates.tryEmit("disconnected")
            nextSocket?.cancel()
            throw error
        }
    }

    suspend fun request(method: String, params: JSONObject = JSONObject(), timeoutMillis: Long = DEFAULT_REQUEST_TIMEOUT_MILLIS): JSONObject {
        // A random id lets responses be matched to callers in any arrival order.
        val id = "req-${UUID.randomUUID()}"
        val deferred = CompletableDeferred<JSONObject>()
        pending[id] = deferred
        return try {
            val inner = JSONObject()
                .put("type", "request")
                .put("id", id)
                .put("method", method)
                .put("params", params)
            val encrypted = crypto.encrypt(inner.toString())
            val envelope = JSONObject()
                .put("v", 1)
                .put("realmId", pairing.realmId)
                .put("fromDeviceId", deviceId)
                .put("toDeviceId", pairing.macDeviceId)
                .put("seq", seq.getAndIncrement())
                .put("nonce", encrypted.nonce)
                .put("ciphertext", encrypted.ciphertext)
                .put("sentAt", System.currentTimeMillis())
            // With no socket the safe call yields null, and null == true is false, so a missing
            // socket and a refused send give the same error.
            val sent = socket?.send(envelope.toString()) == true
            if (!sent) {
                error("WebSocket is not connected")
            }
            // A response that arrives after this timeout finds no pending entry and is ignored by
            // handleResponse.
            withTimeoutOrNull(timeoutMillis) { deferred.await() }
                ?: error("Timed out waiting for $method response")
        } finally {
            pending.remove(id)
        }
    }

    // Runs a full connect() with the default timeout, which cancels any current socket first.
    suspend fun reconnect() {
        connect()
    }

    fun close() {
        closedByUser = true
        // closedByUser is set before the close, so the close callbacks that follow emit no
        // "disconnected".
        socket?.close(1000, "closed")
    }

    // Callbacks from a socket replaced by a later connect() are ignored.
    override fun onOpen(webSocket: WebSocket, response: Response) {
        if (webSocket !== synchronized(this) { socket }) return
        _connectionStates.tryEmit("connected")
        connectResult?.complete(Unit)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        if (webSocket !== socket) return
        val envelope = JSONObject(text)
        // Envelopes without ciphertext are unencrypted control frames from the relay itself.
        if (!envelope.has("ciphertext")) {
            handleControlMessage(envelope)
            return
        }
        val nonce = envelope.getString("nonce")
        val ciphertext = envelope.getString("ciphertext")
        val inner = JSONObject(crypto.decrypt(nonce, ciphertext))
        // Inner messages of any type other than "event" or "response" are dropped.
        when (inner.optString("type")) {
            "event" -> _events.tryEmit(inner)
            "response" -> handleResponse(inner)
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (webSocket !== synchronized(this) { socket }) return
        if (!closedByUser) {
            _connectionStates.tryEmit("disconnected")
        }
        connectResult?.completeExceptionally(t)
        // Every outstanding request fails with the socket's Throwable instead of waiting for its
        // own timeout.
        pending.values.forEach { it.completeExceptionally(t) }
        pending.clear()
    }

    // OkHttp waits for the app to answer the peer's close frame before onClosed comes.
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Echoing the peer's code completes the close handshake, so onClosed can follow.
        webSocket.close(code, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (webSocket !== socket) return
        if (!closedByUser) {
            _connectionStates.tryEmit("disconnected")
        }
    }

    private fun handleResponse(inner: JSONObject) {
        val id = inner.getString("id")
        // Unknown ids, and ids already removed by a timed-out request(), are ignored.
        val deferred = pending.remove(id) ?: return
        // optBoolean returns false when "ok" is missing, so such a response counts as a failure.
        if (inner.optBoolean("ok")) {
            deferred.complete(inner.getJSONObject("result"))
        } else {
            deferred.completeExceptionally(
                IllegalStateException(inner.optString("error", "request failed")),
            )
        }
    }

    private fun handleControlMessage(envelope: JSONObject) {
        if (envelope.optString("type") != "error") {
            return
        }
        val error = IllegalStateException("Relay error: ${envelope.optString("message", "unknown")}")
        pending.values.forEach { it.completeExceptionally(error) }
        pending.clear()
        if (!closedByUser) {
            _connectionStates.tryEmit("disconnected")
        }
        // 1002 is the WebSocket protocol-error close code.
        socket?.close(1002, "relay error")
    }

    private companion object {
        private const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 15_000L
        private const val DEFAULT_REQUEST_TIMEOUT_MILLIS = 30_000L
    }
}

/**
 * Appends realmId, deviceId and role=android as form-encoded query parameters. A relay address
 * without "?" gets "?realmId=…", and one that already has a query gets "&realmId=…".
 */
fun buildRelayWebSocketUrl(
    pairing: PairingConfig,
    deviceId: String,
): String {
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
 * URLEncoder does form encoding, so a space becomes "+" rather than "%20".
 */
private fun urlEncode(value: String): String =
    URLEncoder.encode(value, Charsets.UTF_8.name())

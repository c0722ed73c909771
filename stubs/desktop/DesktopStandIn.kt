// Stand-in for the relay and the desktop agent peer (not the real relay or agent), for tests and
// local runs: one WebSocket server on 127.0.0.1 that admits the app's sockets by token and realm,
// decrypts each request with the app's own RemoteCrypto, answers it from DesktopAgent, and sends
// events to every device of the realm that subscribed.
//   java -cp "$(cat target/test-classpath.txt)" com.openai.codexremote.stubs.DesktopStandInKt [port] [qr.png] [project folder]
package com.openai.codexremote.stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import com.openai.codexremote.Base64Url
import com.openai.codexremote.RemoteCrypto
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import java.util.logging.Level
import java.util.logging.Logger
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class DesktopStandIn(
    /** Registered as a project at start; relative project.create paths resolve against it. */
    var projectRoot: File? = File(System.getProperty("user.dir")),
    /** Pause between the streamed parts of a turn, so steer and interrupt can act. */
    var stepMillis: Long = 150,
    /** Time limit of a command; below the app's 30 s request timeout so terminal.run still answers. */
    var commandTimeoutMillis: Long = 20_000,
    var loginDelayMillis: Long = 1_500,
    /** Messages in a thread's newest page; older ones come through the cursor. */
    var pageSize: Int = 50,
) {
    private class Device(val id: String) {
        val seq = AtomicLong(1)
        @Volatile var subscribed = false
    }

    val realmId = "realm-${randomText(9)}"
    val secret = randomText(32)
    val token = randomText(18)
    val macDeviceId = "mac"
    /** Methods of the requests received, in order of arrival (events.subscribe included). */
    val receivedMethods: MutableList<String> = CopyOnWriteArrayList()
    /** Device ids of the sockets admitted so far. */
    val deviceIds: MutableList<String> = CopyOnWriteArrayList()
    var log: (String) -> Unit = {}
    private val crypto = RemoteCrypto(secret, realmId)
    private val agent = DesktopAgent({ projectRoot }, { stepMillis }, { commandTimeoutMillis }, { loginDelayMillis }, { pageSize }, ::broadcast)
    private var server: MockWebServer? = null
    /** The admitted sockets, each with its device. */
    private val sockets = ConcurrentHashMap<WebSocket, Device>()

    val port: Int get() = server?.port ?: error("Not started")
    val relayUrl: String get() = "ws://127.0.0.1:$port/relay?token=$token"
    val pairingLink: String
        get() = "codexremote://pair?v=1&relay=${encode(relayUrl)}&realmId=${encode(realmId)}&secret=$secret&macDeviceId=$macDeviceId"

    fun start(port: Int = 0): DesktopStandIn {
        // Every request is upgraded to a WebSocket with its own listener.
        server = MockWebServer().apply {
            // Set once the server's class holds its logger, which java.util.logging keeps only weakly until then.
            Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse.Builder().webSocketUpgrade(Relay(request.url)).build()
            }
            try {
                start(InetAddress.getByName("127.0.0.1"), port)
            } catch (error: IOException) {
                throw IllegalStateException("Stand-in could not listen on 127.0.0.1:$port", error)
            }
        }
        projectRoot?.takeIf { it.isDirectory }?.let { agent.addProject(it.canonicalFile) }
        return this
    }

    fun stop() {
        server?.close()
        agent.executor.shutdownNow()
    }

    fun writeQr(file: File): File {
        file.absoluteFile.parentFile.mkdirs()
        MatrixToImageWriter.writeToPath(QRCodeWriter().encode(pairingLink, BarcodeFormat.QR_CODE, 512, 512), "PNG", file.toPath())
        return file
    }

    private inner class Relay(private val url: HttpUrl) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = admit(webSocket, url)
        override fun onMessage(webSocket: WebSocket, text: String) = receive(webSocket, text)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
            log("socket error: $t")
        }
    }

    private fun admit(conn: WebSocket, url: HttpUrl) {
        val refusal = when {
            url.queryParameter("token") != token -> "Relay admission token rejected"
            url.queryParameter("realmId") != realmId -> "Unknown realm"
            url.queryParameter("deviceId").isNullOrBlank() -> "Device id is required"
            else -> null
        }
        if (refusal != null) {
            log("refused socket: $refusal")
            conn.send(JSONObject().put("type", "error").put("message", refusal).toString())
            conn.close(1008, refusal)
            return
        }
        val deviceId = url.queryParameter("deviceId")!!
        sockets[conn] = Device(deviceId)
        deviceIds += deviceId
        log("device $deviceId (${url.queryParameter("role")}) connected")
    }

    private fun receive(conn: WebSocket, text: String) {
        val device = sockets[conn] ?: return
        val inner = try {
            val envelope = JSONObject(text)
            require(envelope.optString("realmId") == realmId) { "Unknown realm" }
            JSONObject(crypto.decrypt(envelope.getString("nonce"), envelope.getString("ciphertext")))
        } catch (error: Exception) {
            conn.send(JSONObject().put("type", "error").put("message", "Unreadable message: ${error.message}").toString())
            return
        }
        if (inner.optString("type") != "request") return
        val id = inner.optString("id")
        val method = inner.optString("method")
        receivedMethods += method
        log("${device.id}: $method")
        val respond = { result: JSONObject?, error: String? ->
            val response = JSONObject().put("type", "response").put("id", id).put("ok", error == null)
            send(conn, device, if (error == null) response.put("result", result) else response.put("error", error))
        }
        if (method == "events.subscribe") {
            device.subscribed = true
            respond(JSONObject().put("subscribed", true), null)
        } else {
            agent.handle(method, inner.optJSONObject("params") ?: JSONObject(), respond)
        }
    }

    private fun broadcast(event: String, params: JSONObject) {
        val message = JSONObject().put("type", "event").put("event", event).put("params", params)
        sockets.forEach { (conn, device) -> if (device.subscribed) send(conn, device, message) }
    }

    private fun send(conn: WebSocket, device: Device, inner: JSONObject) {
        val payload = crypto.encrypt(inner.toString())
        val envelope = JSONObject().put("v", 1).put("realmId", realmId).put("fromDeviceId", macDeviceId).put("toDeviceId", device.id)
            .put("seq", device.seq.getAndIncrement()).put("nonce", payload.nonce).put("ciphertext", payload.ciphertext)
            .put("sentAt", System.currentTimeMillis())
        // Returns false on a closed socket: the message is dropped.
        conn.send(envelope.toString())
    }

    private companion object {
        val random = SecureRandom()
        fun randomText(bytes: Int) = Base64Url.encode(ByteArray(bytes).also { random.nextBytes(it) })
        fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
    }
}

/** Starts the stand-in: port (default 8765), QR picture path (default target/pairing-qr.png), project folder (default here). */
fun main(args: Array<String>) {
    val port = (args.getOrNull(0) ?: System.getProperty("desktop.port"))?.toInt() ?: 8765
    val qr = File(args.getOrNull(1) ?: System.getProperty("desktop.qr") ?: "target/pairing-qr.png")
    val root = File(args.getOrNull(2) ?: System.getProperty("desktop.root") ?: System.getProperty("user.dir"))
    val standIn = DesktopStandIn(projectRoot = root).apply { log = ::println }.start(port)
    standIn.writeQr(qr)
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    println("Desktop stand-in (relay + agent) on ${standIn.relayUrl.substringBefore("?")}, project ${root.canonicalPath}")
    println("Pairing link (paste it into the app, or scan ${qr.absolutePath}):")
    println(standIn.pairingLink)
    Thread.currentThread().join()
}

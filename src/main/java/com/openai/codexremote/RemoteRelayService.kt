/*
 * Runs a foreground service that keeps one relay connection open while background relaying is
 * enabled. When the app is not in the foreground, it turns incoming remote events into
 * notifications. It also sends approval decisions picked from those notifications. onStartCommand
 * routes each start to one of three paths: stop, approval reply, or normal start. A normal start
 * launches a single observer coroutine that loops through connect, subscribe and
 * wait-for-disconnect, backing off after failures. The settings store is updated at every phase as
 * a shared status record, and relayClient exposes the live connection so approval replies can
 * reuse it instead of opening their own.
 */
package com.openai.codexremote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class RemoteRelayService : Service() {
    /**
     * These stores are assigned only in onCreate; onDestroy checks settingsStore's initialization
     * before touching it.
     */
    private lateinit var pairingStore: PairingStore
    private lateinit var deviceStore: RelayDeviceStore
    internal lateinit var settingsStore: BackgroundRelaySettingsStore
    private lateinit var eventNotifier: RemoteEventNotifier
    /**
     * SupervisorJob keeps one failing child, such as an approval reply, from cancelling the
     * observer or the other collectors; IO suits the network and store reads.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the single reconnect loop; ensureObserverRunning launches a new one only when this is
     * null or no longer active.
     */
    private var observerJob: Job? = null

    /**
     * Written from IO coroutines and read by approval replies on other threads, so it is volatile;
     * null whenever no connection is live.
     */
    @Volatile
    private var relayClient: RelayClient? = null

    override fun onCreate() {
        super.onCreate()
        pairingStore = EncryptedPairingStore(this)
        deviceStore = RelayDeviceStore(this)
        settingsStore = BackgroundRelaySettingsStore(this)
        eventNotifier = RemoteEventNotifier(this)
        createForegroundChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action persists enabled=false, so a later start() or sticky restart does not
        // bring the relay back.
        if (intent?.action == ACTION_STOP) {
            settingsStore.setEnabled(false)
            settingsStore.markStopped()
            stopSelf()
            return START_NOT_STICKY
        }
        // Approval replies skip the enabled check, so a decision can be sent even while background
        // relaying is off; finishApprovalNotificationAction then decides whether to keep running.
        if (intent?.action == ACTION_RESPOND_APPROVAL) {
            // Both running paths call startForeground before doing any work, because a service
            // started with startForegroundService must promote itself promptly.
            settingsStore.markStarting()
            startRelayForeground()
            handleApprovalNotificationAction(intent)
            return START_STICKY
        }
        // A sticky restart delivers a null intent and reaches this check, so a relay disabled in
        // the meantime stops instead of reconnecting.
        if (!settingsStore.isEnabled()) {
            settingsStore.markStopped()
            stopSelf()
            return START_NOT_STICKY
        }

        settingsStore.markStarting()
        startRelayForeground()
        ensureObserverRunning()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        observerJob?.cancel()
        relayClient?.close()
        if (::settingsStore.isInitialized) {
            settingsStore.markStopped()
        }
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * These run when the system's foreground-service time limit expires; stopSelf(startId) stops
     * the service only if no newer start has arrived.
     */
    override fun onTimeout(startId: Int) {
        stopSelf(startId)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf(startId)
    }

    private fun ensureObserverRunning() {
        if (observerJob?.isActive == true) return
        observerJob = serviceScope.launch { observeWithReconnect() }
    }

    /**
     * Backoff doubles up to the cap: waits go 1 s, 2 s, 4 s, 8 s, 16 s, then 30 s each time.
     * Cancellation is rethrown, so cancelling the job ends the loop instead of retrying.
     */
    private suspend fun observeWithReconnect() {
        var delayMillis = INITIAL_RECONNECT_DELAY_MILLIS
        while (true) {
            try {
                // The wait starts again at 1 s once a connection has been made.
                observeOnce { delayMillis = INITIAL_RECONNECT_DELAY_MILLIS }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                settingsStore.markDisconnected(error.message)
                delay(delayMillis)
                delayMillis = (delayMillis * 2).coerceAtMost(MAX_RECONNECT_DELAY_MILLIS)
            }
        }
    }

    private suspend fun observeOnce(onConnected: () -> Unit) {
        // With no saved pairing there is nothing to connect to, so the service stops and throws a
        // CancellationException, which the reconnect loop rethrows instead of retrying.
        val pairing = readSavedPairing() ?: run {
            settingsStore.markStopped()
            stopSelf()
            throw CancellationException("No saved pairing")
        }
        val client = RelayClient(pairing, deviceStore.backgroundDeviceId())
        // Publishing the client lets respondToApproval send over this connection while it is open.
        relayClient = client
        try {
            settingsStore.markConnecting()
            client.connect()
            // Bounds the subscribe round trip to 15 s, so a connection that never answers cannot
            // hang this attempt.
            withTimeout(SUBSCRIBE_TIMEOUT_MILLIS) {
                client.request("events.subscribe")
            }
            settingsStore.markConnected()
            onConnected()
            // Completed by the state collector below; awaiting it is what keeps this attempt alive
            // while events flow.
            val disconnected = CompletableDeferred<Unit>()
            val connectionJob = serviceScope.launch {
                client.connectionStates.collect { state ->
                    if (state == "disconnected") {
                        settingsStore.markDisconnected()
                        disconnected.complete(Unit)
                    }
                }
            }
            val eventJob = serviceScope.launch {
                client.events.collect { payload ->
                    runCatching { handleRemoteEvent(payload) }
                }
            }
            try {
                disconnected.await()
                // Turning a clean disconnect into an exception sends it through the reconnect
                // loop's backoff path.
                throw IllegalStateException("Relay disconnected")
            } finally {
                // Both collectors are stopped before the outer finally closes the client they read
                // from.
                eventJob.cancelAndJoin()
                connectionJob.cancelAndJoin()
            }
        } finally {
            // The identity check clears the field only if it still points at this client.
            if (relayClient === client) {
                relayClient = null
            }
            client.close()
        }
    }

    /**
     * A blank stored value counts the same as no pairing.
     */
    private suspend fun readSavedPairing(): PairingConfig? = withContext(Dispatchers.IO) {
        pairingStore.read()
            ?.takeIf { it.isNotBlank() }
            ?.let(PairingParser::parse)
    }

    /**
     * Reuses the live observer connection when there is one; otherwise it opens a one-off client,
     * sends the reply and always closes it.
     */
    private suspend fun respondToApproval(approvalId: String, decision: String) {
        relayClient?.let { client ->
            client.request(
                "approval.respond",
                JSONObject().put("approvalId", approvalId).put("decision", decision),
            )
            return
        }
        val pairing = readSavedPairing() ?: error("No saved pairing")
        val client = RelayClient(pairing, deviceStore.backgroundDeviceId())
        try {
            client.connect()
            client.request(
                "approval.respond",
                JSONObject().put("approvalId", approvalId).put("decision", decision),
            )
        } finally {
            client.close()
        }
    }

    internal fun handleRemoteEvent(payload: JSONObject) {
        // Every event is recorded as activity, even when no notification results.
        settingsStore.markEvent()
        // While the app is visible, events produce no notifications.
        if (isAppForeground()) return

        // A missing or blank event name makes ifBlank return from handleRemoteEvent.
        val event = payload.optString("event").ifBlank { return }
        val params = payload.optJSONObject("params") ?: JSONObject()
        // Built against a fresh default UiState rather than any live screen state.
        val notification = remoteNotificationForEvent(event, params, UiState())
        if (notification != null) {
            eventNotifier.show(notification)
        }
    }

    private fun handleApprovalNotificationAction(intent: Intent) {
        // Blank extras are treated as missing, and the action just settles the service state.
        val approvalId = intent.getStringExtra(EXTRA_APPROVAL_ID)?.takeIf { it.isNotBlank() }
        val decision = intent.getStringExtra(EXTRA_APPROVAL_DECISION)?.takeIf { it.isNotBlank() }
        if (approvalId == null || decision == null) {
            finishApprovalNotificationAction()
            return
        }

        // 0 is read as no notification id, so nothing is cancelled for it.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
            .takeIf { it != 0 }
        // The reply runs off the main thread; finally settles the service state whether the reply
        // succeeded or failed.
        serviceScope.launch {
            try {
                respondToApproval(approvalId, decision)
                // The notification is removed only after the reply succeeded.
                notificationId?.let(eventNotifier::cancel)
                settingsStore.markEvent()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // A failed reply is recorded as a disconnect with its message, and the
                // notification stays visible.
                settingsStore.markDisconnected(error.message)
            } finally {
                finishApprovalNotificationAction()
            }
        }
    }

    private fun finishApprovalNotificationAction() {
        // Resumes the observer if relaying is enabled; otherwise this approval-only start ends the
        // service.
        if (settingsStore.isEnabled()) {
            ensureObserverRunning()
        } else {
            settingsStore.markStopped()
            stopSelf()
        }
    }

    private fun isAppForeground(): Boolean {
        // STARTED means at least one of the app's activities is visible.
        return ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    private fun startRelayForeground() {
        val notification = buildForegroundNotification()
        // From Android 14 the call must name a foreground-service type, here remote messaging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                FOREGROUND_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(FOREGROUND_NOTIFICATION_ID, notification)
        }
    }

    private fun buildForegroundNotification(): Notification {
        // Some packages have no launch intent, so tapping the notification then opens nothing.
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)
        val contentIntent = if (openIntent == null) {
            null
        } else {
            PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        val stopIntent = Intent(this, RemoteRelayService::class.java).setAction(ACTION_STOP)
        // Request code 1, against 0 for the open intent, keeps the two PendingIntents from
        // replacing each other.
        val stopPendingIntent = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = Notification.Builder(this, FOREGROUND_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("Droidex connected")
            .setContentText("Listening for Codex activity from your Mac.")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(Notification.PRIORITY_LOW)
            .setOngoing(true)
            .setShowWhen(false)
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent)
        }
        // The Stop button sends ACTION_STOP back to this service, which disables relaying and
        // stops it.
        builder.addAction(R.drawable.ic_launcher_monochrome, "Stop", stopPendingIntent)
        return builder.build()
    }

    private fun createForegroundChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            FOREGROUND_CHANNEL_ID,
            "Droidex connection",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Keeps the encrypted Droidex relay connection active."
        }
        // Runs on every onCreate; creating a channel whose id already exists does not duplicate
        // it.
        manager?.createNotificationChannel(channel)
    }

    companion object {
        const val ACTION_RESPOND_APPROVAL = "com.openai.codexremote.action.RESPOND_APPROVAL"
        const val EXTRA_APPROVAL_ID = "approvalId"
        const val EXTRA_APPROVAL_DECISION = "approvalDecision"
        const val EXTRA_NOTIFICATION_ID = "notificationId"
        private const val ACTION_STOP = "com.openai.codexremote.action.STOP_REMOTE_RELAY"

        private const val FOREGROUND_CHANNEL_ID = "codex_remote_connection"
        private const val FOREGROUND_NOTIFICATION_ID = 10001
        private const val INITIAL_RECONNECT_DELAY_MILLIS = 1_000L
        private const val MAX_RECONNECT_DELAY_MILLIS = 30_000L
        private const val SUBSCRIBE_TIMEOUT_MILLIS = 15_000L

        fun start(context: Context) {
            // Starting does nothing unless background relaying is enabled, matching the check in
            // onStartCommand.
            if (!BackgroundRelaySettingsStore(context).isEnabled()) return
            context.startForegroundService(Intent(context, RemoteRelayService::class.java))
        }

        fun stop(context: Context) {
            // This stops the service but leaves the enabled flag set, unlike the notification's
            // Stop action.
            context.stopService(Intent(context, RemoteRelayService::class.java))
        }
    }
}

/*
 * Exercises RemoteRelayService and its start at boot against a local desktop relay under
 * Robolectric, without the screen. The connected tests store the pairing link in
 * EncryptedPairingStore, send a boot broadcast to get the start intent, build the service from
 * that intent and wait for the status it writes to BackgroundRelaySettingsStore. Taps on
 * notification actions are replayed by feeding their saved intents back into the same service
 * controller. Every controller built is collected so teardown can destroy it before the desktop
 * stops.
 */
package com.openai.codexremote

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import com.openai.codexremote.stubs.DesktopStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class BackgroundRelayTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = BackgroundRelaySettingsStore(app)
    /**
     * A getter, so each read sees the notifications posted so far rather than a list captured when
     * the test was built.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications
    private lateinit var desktop: DesktopStandIn
    private val services = mutableListOf<ServiceController<RemoteRelayService>>()

    @Before
    fun start() {
        desktop = startDesktop()
        // Granted up front so the service is permitted to post its notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stop() {
        // The system destroys a service with its app; its reconnect loop must not outlive the test.
        services.forEach { it.destroy() }
        desktop.stop()
    }

    /**
     * Polls in real time, idling the main looper between polls so callbacks posted to it can run.
     */
    private fun waitFor(what: String, timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(30)
        }
    }

    /**
     * Idles the main looper so the receiver runs, waits 300 ms, then returns the service intent it
     * started, or null if it started none.
     */
    private fun boot(): Intent? {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        return shadowOf(app).nextStartedService
    }

    private fun connectedService(): ServiceController<RemoteRelayService> {
        EncryptedPairingStore(app).save(desktop.pairingLink)
        val intent = boot() ?: throw AssertionError("boot did not start the service")
        // Calls create and then startCommand, the order the system uses; this start id is 1, and
        // later commands on the same controller use 2 and 3.
        val controller = Robolectric.buildService(RemoteRelayService::class.java, intent).create().startCommand(0, 1)
        services += controller
        waitFor("connected") { settings.readSnapshot().status == "connected" }
        return controller
    }

    /** Starts a turn from another device of the realm, as the desktop user would. */
    private fun askApprovalFromDesktop() = runBlocking {
        // A second client in the same realm starts the turn, so its events reach the background
        // device over the relay.
        val client = RelayClient(PairingParser.parse(desktop.pairingLink))
        client.connect()
        val thread = client.request("thread.create", JSONObject().put("cwd", desktop.projectRoot!!.path)).getJSONObject("thread")
        client.request("turn.start", JSONObject().put("threadId", thread.getString("id")).put("prompt", "run: echo hi"))
        client.close()
    }

    /**
     * Told apart from the foreground notification by its count of actions: the foreground one
     * carries only Stop, an approval carries three.
     */
    private fun approvalNotification(): Notification? = notifications.firstOrNull { (it.actions?.size ?: 0) == 3 }

    @Test
    fun bootStartsTheServiceOnlyWithAStoredPairingAndTheRelayOn() {
        // Nothing is paired yet, so boot starts no service and the status reads stopped.
        assertNull(boot())
        assertEquals("stopped", settings.readSnapshot().status)
        EncryptedPairingStore(app).save(desktop.pairingLink)
        // With a pairing stored, the relay setting alone decides whether boot starts the service.
        settings.setEnabled(false)
        assertNull(boot())
        settings.setEnabled(true)
        assertEquals(RemoteRelayService::class.java.name, boot()?.component?.className)
    }

    @Test
    fun approvalInTheBackgroundIsAnsweredFromItsNotification() {
        val controller = connectedService()
        val foreground = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(listOf("Stop"), foreground.actions.map { it.title.toString() })
        assertTrue(desktop.deviceIds.contains(RelayDeviceStore(app).backgroundDeviceId()))
        askApprovalFromDesktop()
        waitFor("approval notification") { approvalNotification() != null }
        val notification = approvalNotification()!!
        assertEquals(listOf("Approve", "Session", "Deny"), notification.actions.map { it.title.toString() })
        // Tapping Approve is replayed by delivering the action's saved intent to the service as a
        // new start command.
        controller.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        waitFor("approval.respond") { desktop.receivedMethods.contains("approval.respond") }
        // Once the answer is sent, the approval notification must be cancelled.
        waitFor("notification cancelled") { approvalNotification() == null }
    }

    @Test
    fun noEventNotificationWhileTheAppIsInFront() {
        connectedService()
        // setup drives the activity to resumed, putting the app in front.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        askApprovalFromDesktop()
        waitFor("approval event seen") { settings.readSnapshot().lastEventAtMillis != null }
        // Waits a little longer after the event is seen, so a notification posted late would still
        // be caught by the check below.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(approvalNotification())
        // The process lifecycle outlives the test: leave the app in the background again.
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun stopActionTurnsTheRelayOffAndADropIsRecorded() {
        val controller = connectedService()
        // Stopping the desktop drops the connection; this wait is 30 s instead of the default 15
        // s.
        desktop.stop()
        waitFor("disconnected", 30_000) { settings.readSnapshot().status == "disconnected" }
        // The foreground notification's only action is Stop.
        val stop = shadowOf(controller.get()).lastForegroundNotification.actions[0].actionIntent
        controller.withIntent(shadowOf(stop).savedIntent).startCommand(0, 3)
        // Stop must make the service stop itself and turn the relay setting off.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(settings.isEnabled())
    }
}

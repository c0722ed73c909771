/*
 * Drives the launched app through AppUiTest's helpers against a local desktop, then checks both
 * what the screen shows and which methods the desktop received. The tests cover pairing by pasted
 * link and by scanned QR image, reconnecting from a stored pairing, managing projects from home
 * and threads from the drawer, thread settings, device login and plugins, and the theme surviving
 * a restart.
 */
package com.openai.codexremote

import android.Manifest
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The start, pairing, home with its drawers and the settings screen (issue: screens). */
class StartAndScreensTest : AppUiTest() {
    @Test
    fun pastedLinkPairsAfterAMalformedOneShowsItsError() {
        // A link with an http relay must show the parser's error before a correct link replaces
        // it.
        type("Pairing link", "codexremote://pair?v=1&relay=http%3A%2F%2F127.0.0.1&realmId=r")
        waitFor("Relay must be a WebSocket URL")
        type("Pairing link", desktop.pairingLink)
        // The valid link shows its realm before Pair is tapped.
        waitFor("Realm: ${desktop.realmId}")
        tap("Pair")
        waitUntil("subscribed") { desktop.receivedMethods.contains("events.subscribe") }
    }

    @Test
    fun scannedQrCodePairs() {
        // The desktop writes its pairing QR code to a temporary PNG, and that path goes into the
        // camera.picture property.
        System.setProperty("camera.picture", desktop.writeQr(File.createTempFile("pairing", ".png")).path)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        tap("Scan QR code")
        // CameraX starts first (slow on a cold machine), then the scanned code pairs.
        waitUntil("the camera") { !gone("Point the camera at the pairing QR code.") || !gone("Status: connected") }
        waitFor("Status: connected")
        waitUntil("subscribed") { desktop.receivedMethods.contains("events.subscribe") }
    }

    @Test
    fun storedPairingReconnectsOnStartAndForgetClearsIt() {
        pair()
        scenario.close()
        launch()
        waitFor("Status: connected")
        // Exactly two subscriptions in all show that the relaunch subscribed again.
        waitUntil("subscribed again") { desktop.receivedMethods.count { it == "events.subscribe" } == 2 }
        tap("Settings")
        tap("Forget pairing")
        waitFor("Pair with your computer")
        assertNull(EncryptedPairingStore(app).read())
    }

    @Test
    fun projectIsCreatedRenamedBrowsedAndDeleted() {
        pair()
        val folder = Files.createTempDirectory("second").toFile()
        File(folder, "readme.md").writeText("second project file\n")
        tap("New project")
        type("Project path", folder.path)
        tap("Create project")
        waitFor(folder.name)
        // Each project has these buttons: narrow home to the new one, as a user would.
        type("Search projects", folder.name)
        tap("Rename project")
        type("Project name", "Renamed one")
        tap("Save name")
        waitFor("Renamed one")
        tap("Files")
        tap("readme.md")
        waitFor("second project file")
        tap("Close")
        // Delete project asks for confirmation, and its Delete button completes it.
        tap("Delete project")
        tap("Delete")
        waitUntil("project deleted") { gone("Renamed one") }
        assertTrue(desktop.receivedMethods.containsAll(listOf("project.create", "project.rename", "project.file.read", "project.delete")))
    }

    @Test
    fun searchFindsNoProjectAndTheDrawerCreatesAThread() {
        pair()
        type("Search projects", "no-such-project")
        // A query that matches no project shows the empty message, and the drawer then still
        // offers New thread.
        waitFor("No matching projects.")
        tap("Workspaces")
        tap("New thread")
        type("Thread title", "Drawer thread")
        tap("Create thread")
        waitFor("Drawer thread")
        assertTrue(desktop.receivedMethods.contains("thread.create"))
    }

    @Test
    fun threadSettingsChangeReachesTheDesktop() {
        pair()
        tap("Thread settings")
        // The desktop's settings select their effort among the model's own, which replace the standard four.
        waitUntil("the desktop's settings") { compose.onAllNodes(hasText("Medium") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        // Choosing High and applying must send settings.update to the desktop.
        tap("High")
        tap("Apply")
        waitUntil("settings.update") { desktop.receivedMethods.contains("settings.update") }
    }

    @Test
    fun settingsStartDeviceLoginAndInstallAPlugin() {
        // The code shows until the user enters it on the computer, which here never happens.
        desktop.loginDelayMillis = Long.MAX_VALUE
        pair()
        tap("Settings")
        tap("Sign in with device code")
        // The code stays on screen because the login delay is the largest Long.
        waitFor("Code:")
        tap("Install")
        waitFor("Uninstall")
        assertTrue(desktop.receivedMethods.containsAll(listOf("account.login.start", "plugin.install")))
    }

    @Test
    fun themeIsKeptAcrossARestart() {
        pair()
        tap("Settings")
        tap("Dark")
        // The chosen theme must survive closing and relaunching, both on screen and in
        // ThemePreferenceStore.
        scenario.close()
        launch()
        tap("Settings")
        find("Dark").assertIsSelected()
        assertEquals(AppThemeMode.Dark, ThemePreferenceStore(app).readMode())
    }
}

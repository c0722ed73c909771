/*
 * After pairing, flips the settings switch off and on: off must persist the disabled setting and
 * stop a service, on must persist the enabled setting and start RemoteRelayService.
 */
package com.openai.codexremote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The settings screen's background relay switch (issue: screens). */
class BackgroundRelaySwitchTest : AppUiTest() {
    @Test
    fun backgroundRelaySwitchStopsAndStartsTheService() {
        pair()
        tap("Settings")
        flipSwitch()
        waitUntil("relay off") { !BackgroundRelaySettingsStore(app).isEnabled() }
        assertFalse(shadowOf(app).nextStoppedService == null)
        flipSwitch()
        waitUntil("relay on") { BackgroundRelaySettingsStore(app).isEnabled() }
        // Drains every started service and checks the most recent one.
        assertEquals(RemoteRelayService::class.java.name, generateSequence { shadowOf(app).nextStartedService }.last().component?.className)
    }
}

package com.openai.codexremote

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import java.io.File
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.openai.codexremote.stubs.DesktopStandIn
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Drives the real MainActivity, started through its launcher intent, against the desktop stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppUiTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var desktop: DesktopStandIn
    protected lateinit var scenario: ActivityScenario<Activity>

    @Before
    fun startApp() {
        desktop = startDesktop()
        launch()
    }

    @After
    fun stopApp() {
        scenario.close()
        // Lets ProcessLifecycleOwner see the app leave, so the next test starts in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        desktop.stop()
    }

    protected fun launch() {
        scenario = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
    }

    protected fun settle(millis: Long = 100) {
        val end = System.currentTimeMillis() + millis
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.mainClock.advanceTimeBy(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun nodes(matcher: SemanticsMatcher): List<SemanticsNodeInteraction> {
        val all = compose.onAllNodes(matcher)
        return all.fetchSemanticsNodes().indices.map { all[it] }
    }

    private fun shown(text: String) = hasText(text) or hasContentDescription(text)

    protected fun find(text: String, timeoutMillis: Long = 20_000): SemanticsNodeInteraction {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            val found = nodes(shown(text)).ifEmpty { nodes(hasText(text, substring = true)) }
            // Prefer what is on screen over the same text in a closed drawer.
            found.firstOrNull { runCatching { it.assertIsOnScreen() }.isSuccess }?.let { return it }
            // Below the fold of a scrolling column: scroll it into view.
            found.firstOrNull { runCatching { it.performScrollTo().assertIsOnScreen() }.isSuccess }?.let { return it }
            // A lazy list composes only what it shows: scroll the on-screen ones to the text.
            if (found.isEmpty()) {
                nodes(hasScrollToNodeAction()).forEach { list -> runCatching { list.performScrollToNode(shown(text) or hasText(text, substring = true)) } }
            }
            if (System.currentTimeMillis() > end) return found.firstOrNull() ?: throw AssertionError("Nothing shows \"$text\"")
            settle(50)
        }
    }

    protected fun SemanticsNodeInteraction.assertIsOnScreen() = fetchSemanticsNode().let { node ->
        check(node.boundsInRoot.width > 0 && node.boundsInRoot.left >= 0 && node.boundsInRoot.top >= 0)
    }

    protected fun waitFor(text: String, timeoutMillis: Long = 20_000) {
        find(text, timeoutMillis)
    }

    protected fun waitUntil(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            settle(50)
        }
    }

    /** Flips the screen's switch through its click action, as an accessibility service would. */
    protected fun flipSwitch() {
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** Taps the last node showing exactly [text]: a dialog's button over the screen's own. */
    protected fun tapInDialog(text: String) {
        waitFor(text)
        nodes(hasText(text)).last().performClick()
        settle()
    }

    protected fun gone(text: String) = nodes(shown(text)).isEmpty()

    protected fun tap(text: String) {
        val end = System.currentTimeMillis() + 20_000
        // The screen can change between finding and clicking (a list follows its newest entry, a live entry gives way to
        // its stored one): click what is on screen then, else find it again.
        while (true) {
            val node = find(text)
            runCatching { node.performScrollTo() }
            if (runCatching { node.assertIsOnScreen() }.isSuccess || System.currentTimeMillis() > end) {
                node.performClick()
                break
            }
            settle(50)
        }
        settle()
    }

    /** Types into the text field labelled [label] (its placeholder or label text). */
    protected fun type(label: String, text: String) {
        val exact = hasSetTextAction() and (hasText(label) or hasContentDescription(label))
        val matcher = hasSetTextAction() and hasText(label, substring = true)
        // A lazy list composes only what it shows: scroll the on-screen ones to the field, as find does.
        waitUntil("a text field \"$label\"") {
            nodes(matcher).isNotEmpty().also { found ->
                if (!found) nodes(hasScrollToNodeAction()).forEach { list -> runCatching { list.performScrollToNode(matcher) } }
            }
        }
        val field = nodes(exact).ifEmpty { nodes(matcher) }
            .let { fields -> fields.firstOrNull { runCatching { it.assertIsOnScreen() }.isSuccess } ?: fields.first() }
        runCatching { field.performScrollTo() }
        field.performTextClearance()
        field.performTextInput(text)
        settle()
    }

    /** Answers the system picker the app opened with [file], as the device's picker would. */
    protected fun pickOnDevice(file: File) {
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            (activity as ComponentActivity).activityResultRegistry
                .dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        settle()
    }

    protected fun pair() {
        type("Pairing link", desktop.pairingLink)
        tap("Pair")
        waitFor("Status: connected")
    }
}

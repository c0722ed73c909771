// Stand-in for the phone (not part of the app): runs one Robolectric session in this process,
// launches MainActivity through its launcher intent, prints the texts on screen, then reads
// commands from standard input and prints the screen after each (see README.md, "Start"):
//   tap TEXT, type TEXT, clear, switch TEXT, back, home, close, open, notifications, act TITLE, boot,
//   shot FILE.png, wait MS, pick FILE, allow, quit. Started services are run as the phone would run
//   them. A text field is the focused (or only) one of the topmost window (a dialog), else of any.
package com.openai.codexremote.stubs

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

fun main() {
    if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
    }
    val result = JUnitCore().run(Phone::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Phone {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
    private lateinit var scenario: ActivityScenario<Activity>
    private val services = HashMap<ComponentName, ServiceController<Service>>()
    private var startId = 0
    private var pickFile: File? = null

    @Test
    fun run() {
        scenario = ActivityScenario.launch(launch)
        settle()
        screen()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            println("> $line")
            val command = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            if (command == "quit") break
            try {
                when (command) {
                    "tap" -> tap(arg)
                    "type" -> field()?.performTextInput(arg)
                    "clear" -> field()?.performTextClearance()
                    "switch" -> switch(arg)
                    "back" -> back()
                    "home" -> background()
                    "close" -> close()
                    "open" -> if (scenario.state == Lifecycle.State.DESTROYED) {
                        scenario = ActivityScenario.launch(launch)
                    } else {
                        scenario.moveToState(Lifecycle.State.RESUMED)
                    }
                    "notifications" -> notifications()
                    "act" -> act(arg)
                    "boot" -> boot()
                    "shot" -> shot(arg)
                    "wait" -> settle(arg.toLong())
                    "pick" -> pickFile = File(arg).absoluteFile
                    "allow" -> allow()
                    else -> println("unknown command: $command")
                }
                settle()
            } catch (error: Throwable) {
                println("error: $error")
            }
            screen()
        }
        System.out.flush()
    }

    /** With nothing in the app to go back to, the system moves the task to the background. */
    private fun back() {
        var handled = false
        scenario.onActivity {
            val dispatcher = (it as ComponentActivity).onBackPressedDispatcher
            handled = dispatcher.hasEnabledCallbacks()
            if (handled) dispatcher.onBackPressed()
        }
        if (!handled) background()
    }

    /** Stops the activity; a second later ProcessLifecycleOwner is below STARTED too. */
    private fun background() {
        scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Swiped away: the activity is finished and destroyed; `open` launches it again. */
    private fun close() {
        if (scenario.state != Lifecycle.State.DESTROYED) scenario.close()
    }

    /** A restart: the app and its services end (stored settings and pairing stay), then BOOT_COMPLETED. */
    private fun boot() {
        close()
        services.values.forEach { it.destroy() }
        services.clear()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    }

    /** Idles the main looper and Compose while real background threads run for [ms]. */
    private fun settle(ms: Long = 500) {
        val end = System.nanoTime() + ms * 1_000_000
        do {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            compose.mainClock.advanceTimeBy(25)
            runServices()
            answerPicker()
        } while (System.nanoTime() < end)
    }

    private fun all(matcher: SemanticsMatcher, unmerged: Boolean = false): SemanticsNodeInteractionCollection? =
        compose.onAllNodes(matcher, unmerged).takeIf { it.fetchSemanticsNodes().isNotEmpty() }

    private fun screen() {
        println("--- screen ---")
        val nodes = try {
            all(SemanticsMatcher("any node") { true }, unmerged = true)?.fetchSemanticsNodes().orEmpty()
        } catch (_: IllegalStateException) {
            emptyList()
        }
        if (nodes.isEmpty()) println("(nothing on screen)")
        var last: String? = null
        for (node in nodes) {
            val field = node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" }
            val texts = listOfNotNull(field) + node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
            for (text in texts) {
                if (text.isNotBlank() && text != last) println(text)
                last = text
            }
        }
        println("---")
    }

    private fun tap(text: String) {
        scrollLists(hasText(text) or hasContentDescription(text))
        val node = (all(hasText(text) or hasContentDescription(text))
            ?: all(hasText(text, substring = true, ignoreCase = true) or
                hasContentDescription(text, substring = true, ignoreCase = true)))?.onFirst()
            ?: return println("nothing shows \"$text\"")
        click(node)
    }

    /** The switch (a sibling of the text in its row) is what the finger taps. */
    private fun switch(text: String) {
        scrollLists(hasText(text))
        val node = all(isToggleable() and hasParent(hasAnyChild(hasText(text))), unmerged = true)?.onFirst()
            ?: return println("no switch beside \"$text\"")
        click(node)
    }

    /** As a user scrolls to it: a list composes only the entries it shows. */
    private fun scrollLists(matcher: SemanticsMatcher) {
        if (all(matcher) != null) return
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(matcher) } }
    }

    private fun click(node: SemanticsNodeInteraction) {
        try {
            node.performScrollTo()
        } catch (_: AssertionError) {
            // Not inside a scrolling container.
        }
        node.performClick()
    }

    /** The focused, or only, text field of the topmost window (a dialog is its own root), else of any window. */
    private fun field(): SemanticsNodeInteraction? {
        val top = compose.onAllNodes(isRoot()).fetchSemanticsNodes().last().id
        val windows = listOf(hasAnyAncestor(SemanticsMatcher("in the top window") { it.id == top }),
            SemanticsMatcher("in any window") { true })
        return windows.firstNotNullOfOrNull { window ->
            (all(window and hasSetTextAction() and isFocused())
                ?: all(window and hasSetTextAction())?.takeIf { it.fetchSemanticsNodes().size == 1 })?.onFirst()
        }.also { if (it == null) println("no focused or only text field") }
    }

    private fun shot(path: String) {
        val roots = compose.onAllNodes(isRoot())
        val bitmap = roots[roots.fetchSemanticsNodes().size - 1].captureToImage().asAndroidBitmap()
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${File(path).absolutePath}")
    }

    private fun posted(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun notifications() {
        if (posted().isEmpty()) println("(no notifications)")
        for (n in posted()) {
            val actions = n.actions.orEmpty().joinToString("") { " [${it.title}]" }
            println("notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}" +
                " | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}$actions")
        }
    }

    private fun act(title: String) {
        val action = posted().flatMap { it.actions.orEmpty().asList() }.firstOrNull { it.title.toString() == title }
            ?: return println("no notification action \"$title\"")
        action.actionIntent.send()
    }

    /** Starts, and stops, the services the app asked for, as the system would. */
    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component ?: continue
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name.className) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component)?.destroy()
        }
        services.values.filter { shadowOf(it.get()).isStoppedBySelf }.forEach {
            services.values.remove(it)
            it.destroy()
        }
    }

    /** Answers the app's last permission request with Allow, as the user would on the system dialog. */
    private fun allow() = scenario.onActivity { activity ->
        val request = shadowOf(activity).lastRequestedPermission ?: return@onActivity println("no permission request")
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
    }

    /** Answers the app's pending picker request with the file given by `pick`. */
    private fun answerPicker() {
        val file = pickFile ?: return
        if (scenario.state == Lifecycle.State.DESTROYED) return
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult ?: return@onActivity
            val uri = Uri.fromFile(file)
            val data = Intent().setData(uri).apply { clipData = ClipData.newRawUri(null, uri) }
            (activity as ComponentActivity).activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, data)
            pickFile = null
        }
    }
}

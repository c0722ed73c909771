package com.openai.codexremote

import android.os.Looper
import com.openai.codexremote.stubs.DesktopStandIn
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf

/** Starts the desktop stand-in on a free port with a fresh project folder holding one file. */
fun startDesktop(): DesktopStandIn {
    val folder = Files.createTempDirectory("project").toFile()
    File(folder, "notes.txt").writeText("hello from the project\n")
    return DesktopStandIn(projectRoot = folder).start()
}

/** Runs the main looper while real socket threads work, until [condition] holds. */
fun awaitState(viewModel: CodexRemoteViewModel, what: String, timeoutMillis: Long = 20_000, condition: (UiState) -> Boolean): UiState {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        val state = viewModel.state.value
        if (condition(state)) return state
        Thread.sleep(20)
    }
    throw AssertionError("Timed out waiting for $what; state: ${viewModel.state.value}")
}

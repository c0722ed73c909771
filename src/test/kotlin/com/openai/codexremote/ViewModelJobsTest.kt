package com.openai.codexremote

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.openai.codexremote.stubs.DesktopStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewModelJobsTest {
    private lateinit var desktop: DesktopStandIn
    private lateinit var viewModel: CodexRemoteViewModel

    @Before
    fun pair() {
        // Waiting for a non-empty project list is needed because openNewThread selects
        // projects.first(), which throws on an empty list.
        desktop = startDesktop()
        viewModel = CodexRemoteViewModel(ApplicationProvider.getApplicationContext<Application>())
        viewModel.pair(desktop.pairingLink)
        awaitState(viewModel, "paired with projects") { it.paired && it.projects.isNotEmpty() }
    }

    @After
    fun stop() = desktop.stop()

    private fun openNewThread(): String {
        viewModel.selectProject(viewModel.state.value.projects.first().id)
        viewModel.createThread(title = "Job")
        return awaitState(viewModel, "thread created") { it.selectedThreadId != null }.selectedThreadId!!
    }

    @Test
    fun pairingListsTheDesktopThreadsAndSubscribes() {
        val threadId = openNewThread()
        // This second view model is never given the pairing link.
        val second = CodexRemoteViewModel(ApplicationProvider.getApplicationContext<Application>())
        // A second start reads the stored pairing and lists the same thread.
        awaitState(second, "restored from the store") { state -> state.paired && state.threads.any { it.id == threadId } }
        assertTrue(desktop.receivedMethods.contains("events.subscribe"))
    }

    @Test
    fun promptStreamsTheReplyIntoUiState() {
        openNewThread()
        viewModel.sendPrompt("hello there", emptyList())
        awaitState(viewModel, "streaming") { it.isStreaming }
        val done = awaitState(viewModel, "reply") { state ->
            !state.isStreaming && state.messages.any { it.role == "assistant" && it.text.contains("hello there") }
        }
        // The first settled message is the user's, so the prompt is placed ahead of the streamed
        // reply.
        assertEquals("user", done.messages.first { !it.pending }.role)
    }

    @Test
    fun queuedPromptsAreSentInOrderWhenTheTurnEnds() {
        openNewThread()
        viewModel.sendPrompt("first", emptyList())
        awaitState(viewModel, "streaming") { it.isStreaming }
        viewModel.queuePrompt("second")
        viewModel.queuePrompt("third")
        awaitState(viewModel, "two queued") { it.queuedPrompts.size == 2 }
        // Three turns run one after another here, so the wait gets 40 s instead of 20 and needs at
        // least three non-blank replies.
        val done = awaitState(viewModel, "queue drained", 40_000) { state ->
            state.queuedPrompts.isEmpty() && !state.isStreaming &&
                state.messages.count { it.role == "assistant" && it.text.isNotBlank() } >= 3
        }
        // The queued prompts must go out in the order they were queued, after the first.
        assertEquals(listOf("first", "second", "third"), done.messages.filter { it.role == "user" }.map { it.text })
    }

    @Test
    fun approvingACommandRunsItAndRecordsTheDecision() {
        openNewThread()
        viewModel.sendPrompt("run: echo approved-output", emptyList())
        val asking = awaitState(viewModel, "approval requested") { state -> state.activities.any { it.approvalId != null } }
        val approval = asking.activities.first { it.approvalId != null }
        assertTrue(approval.availableDecisions.any(::isApprovalApproveDecision))
        // The decision is taken from those the approval offers, chosen by the approve rule rather
        // than a fixed word.
        viewModel.respondToApproval(approval.approvalId!!, approval.availableDecisions.first(::isApprovalApproveDecision))
        awaitState(viewModel, "command output") { state ->
            (state.activities.map { it.output } + state.messages.mapNotNull { it.activity?.output })
                .any { it.contains("approved-output") }
        }
    }
}

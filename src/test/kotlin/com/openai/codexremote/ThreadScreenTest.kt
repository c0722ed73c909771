package com.openai.codexremote

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The thread screen: transcript, composer, queue, approvals, terminal, diffs and thread actions (issue: thread screen). */
class ThreadScreenTest : AppUiTest() {
    private fun openThread(title: String = "Work") {
        pair()
        waitFor(desktop.projectRoot!!.name)
        tap("New thread")
        type("Thread title", title)
        tap("Create thread")
        waitFor("Prompt")
    }

    private fun send(prompt: String) {
        type("Prompt", prompt)
        tap("Send")
    }

    private fun count(method: String) = desktop.receivedMethods.count { it == method }

    @Test
    fun blankPromptIsNotSentAndAPromptStreamsItsReply() {
        openThread()
        send("   ")
        assertEquals(0, count("turn.start"))
        send("hello there")
        waitFor("You wrote: hello there.")
        assertEquals(1, count("turn.start"))
    }

    @Test
    fun approvalInTheTranscriptRunsTheCommand() {
        openThread()
        send("run: echo approved-output")
        tap("Approve")
        waitFor("approved-output")
        assertTrue(desktop.receivedMethods.contains("approval.respond"))
    }

    @Test
    fun queuedPromptsAreDeletedSteeredAndTheTurnStopped() {
        desktop.stepMillis = 2_000
        openThread()
        send("a long first turn")
        type("Prompt", "dropped follow-up")
        tap("Queue")
        waitFor("Queued (1)")
        tap("Delete")
        waitUntil("queue emptied") { gone("dropped follow-up") }
        type("Prompt", "steer this in")
        tap("Queue")
        tap("Steer")
        waitUntil("steered") { count("queued_prompt.steer") + count("turn.steer") == 1 }
        tap("Stop")
        waitUntil("interrupted") { count("turn.interrupt") == 1 }
        waitFor("Send")
    }

    @Test
    fun terminalRunsACommandAndShowsItsOutput() {
        openThread()
        tap("Terminal")
        type("Command", "echo terminal-output")
        tap("Run")
        waitFor("terminal-output")
    }

    @Test
    fun threadAndResponseDiffsShowTheChangedFile() {
        openThread()
        send("run: echo made > made.txt")
        tap("Approve")
        waitFor("View diff")
        tap("View diff")
        waitFor("made.txt")
        tap("Close")
        tap("Diff")
        waitUntil("thread diff read") { desktop.receivedMethods.contains("thread.diff.read") }
        waitFor("made.txt")
    }

    @Test
    fun attachmentsAndMentionsAreSentWithThePrompt() {
        openThread()
        tap("Attach")
        type("Image link", "https://example.org/a.png")
        tap("Add link")
        type("Prompt", "look @notes")
        tap("notes.txt")
        tap("Send")
        waitFor("Attachments:")
    }

    @Test
    fun slashCommandOpensItsAction() {
        openThread()
        send("first")
        waitFor("You wrote: first.")
        type("Prompt", "/comp")
        tap("/compact")
        tapInDialog("Compact")
        waitUntil("compacted") { desktop.receivedMethods.contains("thread.compact") }
    }

    @Test
    fun threadIsRenamedArchivedAndUnarchived() {
        openThread("Old name")
        tap("Workspaces")
        tap("Rename")
        type("Title", "New name")
        tap("Save title")
        waitFor("New name")
        tap("Archive")
        tapInDialog("Archive thread")
        waitUntil("archived") { desktop.receivedMethods.contains("thread.archive") }
        tap("Close")
        tap("Show archived")
        tap("Unarchive")
        waitUntil("unarchived") { desktop.receivedMethods.contains("thread.unarchive") }
        assertTrue(desktop.receivedMethods.contains("thread.rename"))
    }

    @Test
    fun threadActionsForkRollBackSetAGoalAndStartAReview() {
        openThread()
        send("first")
        waitFor("You wrote: first.")
        tap("Thread settings")
        tap("Set goal")
        type("Objective", "Ship it")
        tap("Save goal")
        waitFor("Goal: Ship it")
        tap("Thread settings")
        tap("Roll back")
        waitFor("Roll back the last turn?")
        tapInDialog("Roll back")
        waitUntil("rolled back") { desktop.receivedMethods.contains("thread.rollback") }
        tap("Thread settings")
        tap("Fork thread")
        waitUntil("forked") { desktop.receivedMethods.contains("thread.fork") }
        tap("Thread settings")
        tap("Start review")
        tapInDialog("Start")
        waitUntil("review") { desktop.receivedMethods.contains("review.start") }
    }

    @Test
    fun edgeSwipeOpensTheWorkspaceDrawer() {
        openThread()
        find("Workspaces edge").performTouchInput { swipe(centerLeft, centerLeft + Offset(200f, 0f)) }
        settle(500)
        waitFor("Search")
    }
}

package com.openai.codexremote

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The thread screen: transcript, composer, queue, approvals, terminal, diffs and thread actions (issue: thread screen). */
class ThreadScreenTest : AppUiTest() {
    private fun openThread(title: String = "Work") {
        pair()
        newThread(title)
    }

    /**
     * Waiting for the project folder's name shows the project list has loaded before New thread is
     * tapped. The final wait for Prompt shows that the new thread's composer is open.
     */
    private fun newThread(title: String) {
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

    /**
     * Counts every recorded request with this method name, so a test can require exactly one
     * request, or none, rather than just some.
     */
    private fun count(method: String) = desktop.receivedMethods.count { it == method }

    @Test
    fun blankPromptIsNotSentAndAPromptStreamsItsReply() {
        openThread()
        // A prompt of only spaces must send nothing: there are zero turn.start requests before the
        // real prompt raises the count to one.
        send("   ")
        assertEquals(0, count("turn.start"))
        send("hello there")
        waitFor("You wrote: hello there.")
        assertEquals(1, count("turn.start"))
    }

    @Test
    fun approvalInTheTranscriptRunsTheCommand() {
        openThread()
        // Kotlin leaves $(( as plain text, so the shell receives echo approved-$((6*7)) and prints
        // approved-42. That text appears only if the command really ran, not merely because the
        // prompt is echoed.
        send("run: echo approved-$((6*7))")
        tap("Approve")
        waitUntil("approval.respond") { desktop.receivedMethods.contains("approval.respond") }
        waitFor("approved-42")
    }

    @Test
    fun queuedPromptsAreDeletedSteeredTheTurnSteeredAndStopped() {
        desktop.stepMillis = 2_000
        openThread()
        send("a long first turn")
        // Steering needs the turn that the desktop started.
        waitFor("Reading the prompt")
        type("Prompt", "dropped follow-up")
        tap("Queue")
        waitFor("Queued (1)")
        tap("Delete")
        waitUntil("queue emptied") { gone("dropped follow-up") }
        type("Prompt", "steer this in")
        tap("Queue")
        tap("Steer")
        // The sum accepts either steer method, so the test does not fix which request the app
        // sends for a queued prompt. The dialog steer that follows must bring the total to two.
        waitUntil("steered") { count("queued_prompt.steer") + count("turn.steer") == 1 }
        type("Prompt", "steer the turn")
        tapInDialog("Steer")
        waitUntil("turn steered") { count("queued_prompt.steer") + count("turn.steer") == 2 }
        tap("Stop")
        waitUntil("interrupted") { count("turn.interrupt") == 1 }
        waitFor("Send")
    }

    @Test
    fun terminalRunsACommandAndShowsItsOutput() {
        openThread()
        tap("Terminal")
        type("Command", "echo terminal-$((6*7))")
        tap("Run")
        waitFor("terminal-42")
    }

    @Test
    fun threadAndResponseDiffsShowTheChangedFile() {
        openThread()
        // The command writes made.txt in the project folder, so both the response diff and the
        // whole-thread diff should list it under +++ b/made.txt.
        send("run: echo made > made.txt")
        tap("Approve")
        waitFor("View diff")
        tap("View diff")
        waitFor("+++ b/made.txt")
        tap("Close")
        // The response diff must be gone before Diff is tapped, or the later wait could match it
        // instead of the thread diff.
        waitUntil("diff closed") { gone("+++ b/made.txt") }
        tap("Diff")
        waitUntil("thread diff read") { desktop.receivedMethods.contains("thread.diff.read") }
        waitFor("+++ b/made.txt")
    }

    @Test
    fun linkPickedImageSkillAndMentionAreSentWithThePrompt() {
        openThread()
        tap("Attach")
        type("Image link", "https://example.org/a.png")
        tap("Add link")
        tap("Attach")
        tap("Pick image")
        pickOnDevice(File.createTempFile("picked", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) })
        type("Prompt", "@review")
        tap("review-notes")
        type("Prompt", "look @notes")
        tap("notes.txt")
        tap("Send")
        // createTempFile puts generated characters between picked and .png, so the reply is
        // checked in two pieces around that unknown part of the name.
        waitFor("Attachments: https://example.org/a.png, picked")
        waitFor("png, review-notes, notes.txt.")
    }

    @Test
    fun olderMessagesLoadFromTheCursor() {
        // With pages of two, the two prompts and two replies below leave the first exchange off
        // the newest page, so it can only come back through Load older.
        desktop.pageSize = 2
        openThread()
        send("first")
        waitFor("You wrote: first.")
        send("second")
        waitFor("You wrote: second.")
        // For seconds after a turn the app reloads the newest page, which drops an older one; a new start has no such reloads.
        waitUntil("turn ended") { gone("Stop") }
        scenario.close()
        launch()
        waitUntil("the thread list") { !gone("Work") }
        tap("Work")
        tap("Load older")
        waitUntil("older page") { desktop.receivedMethods.contains("thread.messages.list") }
        waitFor("You wrote: first.")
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
    fun threadIsRenamedArchivedUnarchivedDeletedAndTheArchiveCleared() {
        openThread("Old name")
        tap("Workspaces")
        tap("Rename")
        type("Title", "New name")
        tap("Save title")
        waitFor("New name")
        archiveFromTheOpenDrawer()
        tap("Show archived")
        tap("Unarchive")
        waitUntil("unarchived") { desktop.receivedMethods.contains("thread.unarchive") }
        assertTrue(desktop.receivedMethods.contains("thread.rename"))
        tap("Workspaces")
        archiveFromTheOpenDrawer()
        waitFor("Unarchive")
        tap("Delete")
        waitUntil("deleted") { desktop.receivedMethods.contains("thread.delete") }
        // Already paired, so this second thread is created directly; it is archived so that Clear
        // archive has something to remove.
        newThread("Second")
        tap("Workspaces")
        archiveFromTheOpenDrawer()
        tap("Clear archive")
        waitUntil("archive cleared") { desktop.receivedMethods.contains("thread.archive.clear") }
    }

    private fun archiveFromTheOpenDrawer() {
        // Counting before archiving lets the wait require exactly one more thread.archive request,
        // since this helper runs three times in one test.
        val archived = count("thread.archive")
        tap("Archive")
        tapInDialog("Archive thread")
        waitUntil("archived") { count("thread.archive") == archived + 1 }
        tap("Close")
    }

    @Test
    fun threadActionsGoalFilesRollBackForkReviewAndResetSettings() {
        openThread()
        send("first")
        waitFor("You wrote: first.")
        tap("Thread settings")
        tap("Set goal")
        type("Objective", "Ship it")
        tap("Save goal")
        waitFor("Goal: Ship it")
        tap("Thread settings")
        tap("Edit goal")
        tap("Clear goal")
        waitUntil("goal cleared") { desktop.receivedMethods.contains("thread.goal.clear") }
        tap("Thread settings")
        tap("Open files")
        waitFor("notes.txt")
        tap("Close")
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
        tap("Thread settings")
        tap("Reset")
        waitUntil("settings reset") { desktop.receivedMethods.contains("settings.reset") }
    }

    @Test
    fun edgeSwipesOpenBothDrawers() {
        openThread()
        // Swipes 200 px right from the middle of the left edge strip; the pause gives the drawer
        // time to open before its Search text is awaited.
        find("Workspaces edge").performTouchInput { swipe(centerLeft, centerLeft + Offset(200f, 0f)) }
        settle(500)
        waitFor("Search")
        tap("Close")
        waitUntil("workspace drawer closed") { gone("Search") }
        find("Thread settings edge").performTouchInput { swipe(centerRight, centerRight - Offset(200f, 0f)) }
        settle(500)
        waitFor("desktop large")
    }
}

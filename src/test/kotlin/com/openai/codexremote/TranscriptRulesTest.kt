/*
 * Unit tests of the pure transcript rules: merging message pages and live replies, merging
 * activity updates, counting diff lines, ordering the prompt queue and classifying approval
 * decisions by their words.
 */
package com.openai.codexremote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TranscriptRulesTest {
    /**
     * Builds a command activity in which only title, output, patch and files vary, so each merge
     * check compares just those fields.
     */
    private fun activity(title: String, output: String = "", patch: String = "", files: List<String> = emptyList()) =
        RemoteActivity(id = "a", kind = "command", title = title, detail = "d", status = "running", output = output, patch = patch, files = files)

    @Test
    fun mergeMessagesKeepsOlderFirstAndEachIdOnce() {
        val older = listOf(ChatMessage("1", "user", "a"), ChatMessage("2", "assistant", "old"))
        val current = listOf(ChatMessage("2", "assistant", "new"), ChatMessage("3", "user", "b"))
        // Id 2 is in both lists; the older copy "old" is kept and "new" is dropped, giving a, old,
        // b.
        assertEquals(listOf("a", "old", "b"), mergeMessages(older, current).map { it.text })
    }

    @Test
    fun liveAssistantMessageIsDroppedOnceHistoryHoldsItsText() {
        val history = listOf(ChatMessage("h", "assistant", "Hello world"))
        val live = listOf(ChatMessage("live", "assistant", "Hello wor", pending = true))
        // "Hello wor" is contained in "Hello world", so the live copy is dropped and history comes
        // back unchanged; "Something else" is not, so both messages stay.
        assertEquals(history, mergeLiveAssistantMessages(history, live, preferLive = false))
        val other = listOf(ChatMessage("live2", "assistant", "Something else", pending = true))
        assertEquals(2, mergeLiveAssistantMessages(history, other, preferLive = false).size)
    }

    @Test
    fun mergeActivityAppendsOutputReplacesPatchAndKeepsSpecificTitle() {
        val merged = mergeActivity(
            activity("Run tests", output = "one ", patch = "+old", files = listOf("a.kt")),
            activity("Command output", output = "two", patch = "", files = listOf("a.kt", "b.kt")),
        )
        // The specific title is kept over the generic "Command output", outputs are joined, an
        // empty patch keeps +old, and files come from the newer update.
        assertEquals("Run tests", merged.title)
        assertEquals("one two", merged.output)
        assertEquals("+old", merged.patch)
        assertEquals(listOf("a.kt", "b.kt"), merged.files)
        assertEquals("+new", mergeActivity(merged, activity("Edit", patch = "+new")).patch)
    }

    @Test
    fun diffStatsCountChangedLinesButNotFileHeaders() {
        val patch = "diff --git a/x b/x\n--- a/x\n+++ b/x\n@@ -1,2 +1,2 @@\n-old\n+new\n+more\n same\n"
        // Of the changed lines, +new and +more are added and -old is removed; the --- and +++
        // header lines are not counted, giving 2 and 1.
        assertEquals(DiffStats(added = 2, removed = 1), countDiffStatsFromPatch(patch))
        assertEquals(listOf("x"), diffFileSummariesFromPatch(patch).map { it.path })
    }

    @Test
    fun queueOrderPutsTimedPromptsFirstThenById() {
        val order = QueuedPromptThenByIdComparator(QueuedPromptCreatedAtComparator())
        val prompts = listOf(
            QueuedPrompt("b", "t", "b", "b", createdAt = 0),
            QueuedPrompt("c", "t", "c", "c", createdAt = 20),
            QueuedPrompt("a", "t", "a", "a", createdAt = 0),
            QueuedPrompt("d", "t", "d", "d", createdAt = 10),
        )
        // d (10) and c (20) come first, by time; a and b, with createdAt 0, follow in id order.
        assertEquals(listOf("d", "c", "a", "b"), prompts.sortedWith(order).map { it.id })
    }

    @Test
    fun approvalDecisionsAreClassifiedByTheirWords() {
        assertTrue(isApprovalApproveDecision("accept"))
        assertTrue(isApprovalSessionDecision("acceptForSession") && isApprovalApproveDecision("acceptForSession"))
        assertTrue(isApprovalDenyDecision("decline"))
        assertFalse(isApprovalApproveDecision("decline") || isApprovalDenyDecision("accept"))
    }
}

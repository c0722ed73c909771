package com.openai.codexremote

/**
 * One tool call, patch, approval or image step of a turn. toRemoteActivity builds it from a live
 * event and toMessageActivity from a stored message; mergeActivity folds later events for
 * the same id into it. decision is set once the approval it asks for is answered.
 */
data class RemoteActivity(
    val id: String,
    val kind: String,
    val title: String,
    val detail: String,
    val status: String,
    val approvalId: String? = null,
    val availableDecisions: List<String> = emptyList(),
    val command: String? = null,
    val cwd: String? = null,
    val output: String = "",
    val patch: String = "",
    val files: List<String> = emptyList(),
    val savedPath: String? = null,
    val revisedPrompt: String? = null,
    val imageUrls: List<String> = emptyList(),
    val liveSequence: Long = 0L,
    val decision: String? = null,
)

/**
 * The activity's patch as a diff preview; stats and files are counted from the patch.
 */
fun RemoteActivity.toThreadDiffDetails(threadId: String?): ThreadDiffDetails =
    ThreadDiffDetails(
        threadId = threadId.orEmpty(),
        title = title,
        cwd = cwd,
        patch = patch,
        stats = countDiffStatsFromPatch(patch),
        files = diffFileSummariesFromPatch(patch),
    )

/*
 * Converts JSON from the remote host into the app's model types and back, and merges chat messages
 * and activity events. Most readers accept both camelCase and snake_case keys and chain
 * alternative names with elvis, so the first present, non-null, non-blank value wins. The
 * opt*Nullable helpers near the end make that work by treating a missing key, JSON null and, for
 * strings, a blank value alike as absent. Diff stats come from explicit counters when present and
 * otherwise are counted from unified-diff patch text. toRemoteActivity builds one activity per
 * event, and mergeActivity folds later events into it with size caps.
 */
package com.openai.codexremote

import org.json.JSONArray
import org.json.JSONObject

/**
 * Uses getJSONObject, so one non-object element throws and aborts the whole list. The mapNotNull
 * readers further down skip such entries instead.
 */
internal fun JSONArray.toThreadSummaries(): List<ThreadSummary> =
    (0 until length()).map { index -> getJSONObject(index).toThreadSummary() }

/**
 * id is required, because getString throws when it is missing, and title falls back to the id when
 * its key is absent. createdAt, memoryMode, the git fields and activeTurnId try camelCase before
 * snake_case, and activeTurnId also accepts the currentTurnId forms. status is normalized, so
 * "busy" becomes "running".
 */
internal fun JSONObject.toThreadSummary(): ThreadSummary =
    ThreadSummary(
        id = getString("id"),
        title = optString("title", getString("id")),
        cwd = optString("cwd"),
        status = normalizeThreadStatus(optString("status", "idle")),
        updatedAt = optLong("updatedAt", 0L),
        createdAt = optLongNullable("createdAt") ?: optLongNullable("created_at"),
        projectId = optNullableString("projectId"),
        model = optNullableString("model"),
        reasoningEffort = optNullableString("reasoningEffort"),
        memoryMode = optNullableString("memoryMode") ?: optNullableString("memory_mode"),
        activeTurnId = optNullableString("activeTurnId")
            ?: optNullableString("active_turn_id")
            ?: optNullableString("currentTurnId")
            ?: optNullableString("current_turn_id"),
        goal = optThreadGoal(),
        tokenUsage = optTokenUsage(),
        gitBranch = optNullableString("gitBranch") ?: optNullableString("git_branch"),
        gitSha = optNullableString("gitSha") ?: optNullableString("git_sha"),
        gitOriginUrl = optNullableString("gitOriginUrl") ?: optNullableString("git_origin_url"),
        diffStats = optDiffStats(),
        archived = optBoolean("archived", false)
    )

/**
 * An object-valued goal is parsed in full. Otherwise a non-blank string goal becomes a ThreadGoal
 * with only its objective set. Returns null when neither form is present.
 */
private fun JSONObject.optThreadGoal(): ThreadGoal? {
    return optJSONObject("goal")?.toThreadGoal()
        ?: optNullableString("goal")?.let { ThreadGoal(objective = it) }
}

/**
 * objective tries objective, text, value and goal in that order and becomes an empty string when
 * none is set. The counters prefer camelCase, then snake_case, then 0; the timestamps and
 * tokenBudget stay null when absent.
 */
internal fun JSONObject.toThreadGoal(): ThreadGoal =
    ThreadGoal(
        objective = optNullableString("objective")
            ?: optNullableString("text")
            ?: optNullableString("value")
            ?: optNullableString("goal")
            .orEmpty(),
        status = optNullableString("status"),
        tokenBudget = optLongNullable("tokenBudget") ?: optLongNullable("token_budget"),
        tokensUsed = optLong("tokensUsed", optLong("tokens_used", 0L)),
        timeUsedSeconds = optLong("timeUsedSeconds", optLong("time_used_seconds", 0L)),
        createdAt = optLongNullable("createdAt") ?: optLongNullable("created_at"),
        updatedAt = optLongNullable("updatedAt") ?: optLongNullable("updated_at")
    )

/**
 * The nested object is looked up as tokenUsage, then token_usage, then usage. The flat fallback
 * triggers only on input, output or total token keys, so an object carrying only cached or
 * reasoning counts yields null.
 */
internal fun JSONObject.optTokenUsage(): TokenUsage? {
    // Falls back to token fields stored directly on this object.
    val usage = optJSONObject("tokenUsage")
        ?: optJSONObject("token_usage")
        ?: optJSONObject("usage")
        ?: takeIf { item ->
            item.has("inputTokens") ||
                item.has("input_tokens") ||
                item.has("outputTokens") ||
                item.has("output_tokens") ||
                item.has("totalTokens") ||
                item.has("total_tokens")
        }
    return usage?.toTokenUsage()
}

/**
 * Nested keys are tried as diffStats, diff_stats, diff, sessionDiff, session_diff. The flat
 * fallback also accepts insertions, which toDiffStats then reads as the added count.
 */
internal fun JSONObject.optDiffStats(): DiffStats? {
    // Falls back to diff counters stored directly on this object.
    val stats = optJSONObject("diffStats")
        ?: optJSONObject("diff_stats")
        ?: optJSONObject("diff")
        ?: optJSONObject("sessionDiff")
        ?: optJSONObject("session_diff")
        ?: takeIf { item ->
            item.has("added") ||
                item.has("additions") ||
                item.has("insertions") ||
                item.has("linesAdded") ||
                item.has("lines_added") ||
                item.has("removed") ||
                item.has("deletions") ||
                item.has("linesRemoved") ||
                item.has("lines_removed")
        }
    return stats?.toDiffStats()
}

/**
 * Each count takes the first key present from a chain of nested optInt defaults. For example,
 * {"additions": 5, "lines_added": 9} gives added 5, and a present "added" beats all others.
 * Negative values are clamped to 0.
 */
private fun JSONObject.toDiffStats(): DiffStats {
    val added = optInt(
        "added",
        optInt("additions", optInt("insertions", optInt("linesAdded", optInt("lines_added", 0))))
    )
    val removed = optInt(
        "removed",
        optInt("deletions", optInt("linesRemoved", optInt("lines_removed", 0)))
    )
    return DiffStats(added.coerceAtLeast(0), removed.coerceAtLeast(0))
}

/**
 * Builds the diff view for a thread. The patch text comes from patch, diff, unifiedDiff or
 * unified_diff, and is empty when none is set. Stats prefer explicit counters on this object, then
 * the caller's fallbackStats, then counts taken from the patch.
 */
internal fun JSONObject.toThreadDiffDetails(
    defaultThreadId: String,
    defaultTitle: String,
    fallbackStats: DiffStats?
): ThreadDiffDetails {
    val patch = optNullableString("patch")
        ?: optNullableString("diff")
        ?: optNullableString("unifiedDiff")
        ?: optNullableString("unified_diff")
        .orEmpty()
    val filesArray = optJSONArray("files")
        ?: optJSONArray("fileSummaries")
        ?: optJSONArray("file_summaries")
    // An empty files array is still non-null, so it wins over patch parsing and gives an empty
    // file list.
    val files = filesArray?.toDiffFileSummaries() ?: diffFileSummariesFromPatch(patch)
    // A patch with no +/- lines gives null stats rather than 0/0, so the view can tell "no stats"
    // from "no changes counted".
    val diffStats = optDiffStats()
        ?: fallbackStats
        ?: countDiffStatsFromPatch(patch).takeIf { it.added > 0 || it.removed > 0 }
    return ThreadDiffDetails(
        threadId = optNullableString("threadId") ?: optNullableString("thread_id") ?: defaultThreadId,
        title = optNullableString("title") ?: defaultTitle,
        cwd = optNullableString("cwd"),
        patch = patch,
        stats = diffStats,
        files = files,
        truncated = optBoolean("truncated", false)
    )
}

/**
 * Entries that are not objects, or that lack a non-blank path, file or name, are dropped. Counts
 * follow the same key chains as toDiffStats, except that insertions is not read, and they are
 * clamped at 0.
 */
private fun JSONArray.toDiffFileSummaries(): List<DiffFileSummary> =
    (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        val path = obj.optNullableString("path")
            ?: obj.optNullableString("file")
            ?: obj.optNullableString("name")
            ?: return@mapNotNull null
        DiffFileSummary(
            path = path,
            added = obj.optInt(
                "added",
                obj.optInt("additions", obj.optInt("linesAdded", obj.optInt("lines_added", 0)))
            ).coerceAtLeast(0),
            removed = obj.optInt(
                "removed",
                obj.optInt("deletions", obj.optInt("linesRemoved", obj.optInt("lines_removed", 0)))
            ).coerceAtLeast(0)
        )
    }

/**
 * Counts every line that starts with + or -, except file headers. For "--- a/x\n+++
 * b/x\n-old\n+new\n+more" the result is added 2, removed 1. Lines are not tied to hunks, so every
 * matching line in the text counts.
 */
internal fun countDiffStatsFromPatch(patch: String): DiffStats {
    var added = 0
    var removed = 0
    patch.lineSequence().forEach { line ->
        if (line.startsWith("+++") || line.startsWith("---")) return@forEach
        when {
            line.startsWith("+") -> added++
            line.startsWith("-") -> removed++
        }
    }
    return DiffStats(added = added, removed = removed)
}

/**
 * Splits a unified diff into one summary per file. A "diff --git" line closes the current file and
 * starts the next one. Counts build up only once a path is known, so lines before the first header
 * are ignored.
 */
internal fun diffFileSummariesFromPatch(patch: String): List<DiffFileSummary> {
    val files = mutableListOf<DiffFileSummary>()
    var currentPath: String? = null
    var added = 0
    var removed = 0

    // A non-blank path is emitted even when it has zero changes; a blank path is emitted only if
    // it has changes. The state is then reset for the next file.
    fun finishCurrentFile() {
        val path = currentPath
        if (path != null && (added > 0 || removed > 0 || path.isNotBlank())) {
            files.add(DiffFileSummary(path = path, added = added, removed = removed))
        }
        currentPath = null
        added = 0
        removed = 0
    }

    patch.lineSequence().forEach { line ->
        when {
            line.startsWith("diff --git ") -> {
                finishCurrentFile()
                // For "diff --git a/src/A.kt b/src/A.kt", split gives [diff, --git, a/src/A.kt,
                // b/src/A.kt], and parts[3] without "b/" is src/A.kt. With only three parts the a/
                // side is used instead; with fewer, the whole rest of the line becomes the path.
                val parts = line.split(" ")
                currentPath = parts.getOrNull(3)?.removePrefix("b/")
                    ?: parts.getOrNull(2)?.removePrefix("a/")
                    ?: line.removePrefix("diff --git ")
            }
            // Takes the path from a "+++ " header only when no git header has set one, which
            // covers plain ---/+++ patches. After a git header, the +++ line falls through to the
            // next branch and is ignored.
            currentPath == null && line.startsWith("+++ ") -> {
                currentPath = line.removePrefix("+++ ").removePrefix("b/")
            }
            // Header lines must be consumed here, before the +/- counters below can see them.
            line.startsWith("+++") || line.startsWith("---") -> Unit
            currentPath != null && line.startsWith("+") -> added++
            currentPath != null && line.startsWith("-") -> removed++
        }
    }
    // Flushes the last file, because no later diff --git line exists to close it.
    finishCurrentFile()
    return files
}

/**
 * Each field reads camelCase, then snake_case, then 0. When no total key is present, totalTokens
 * defaults to input plus output: inputTokens 120 and outputTokens 30 give 150. Cached and
 * reasoning tokens are not added into that default.
 */
internal fun JSONObject.toTokenUsage(): TokenUsage {
    val inputTokens = optLong("inputTokens", optLong("input_tokens", 0L))
    val cachedInputTokens = optLong("cachedInputTokens", optLong("cached_input_tokens", 0L))
    val outputTokens = optLong("outputTokens", optLong("output_tokens", 0L))
    val reasoningOutputTokens = optLong("reasoningOutputTokens", optLong("reasoning_output_tokens", 0L))
    val totalTokens = optLong("totalTokens", optLong("total_tokens", inputTokens + outputTokens))
    return TokenUsage(
        inputTokens = inputTokens,
        cachedInputTokens = cachedInputTokens,
        outputTokens = outputTokens,
        reasoningOutputTokens = reasoningOutputTokens,
        totalTokens = totalTokens
    )
}

/**
 * Strict like toThreadSummaries: a non-object element or an entry without an id throws.
 */
internal fun JSONArray.toProjectSummaries(): List<ProjectSummary> =
    (0 until length()).map { index -> getJSONObject(index).toProjectSummary() }

/**
 * id is required. path falls back to id, and name falls back to path and then id, so
 * {"id":"p1","path":"/work/app"} is named /work/app. trustLevel defaults to "known", and the
 * counters default to 0.
 */
internal fun JSONObject.toProjectSummary(): ProjectSummary =
    ProjectSummary(
        id = getString("id"),
        name = optString("name", optString("path", getString("id"))),
        path = optString("path", getString("id")),
        trustLevel = optString("trustLevel", "known"),
        updatedAt = optLong("updatedAt", 0L),
        threadCount = optInt("threadCount", 0),
        runningCount = optInt("runningCount", 0)
    )

/**
 * requiresOpenaiAuth is tri-state: it is null when the key is missing or JSON null, so callers can
 * tell "unknown" apart from false. rateLimitsByLimitId becomes an empty map when absent.
 */
internal fun JSONObject.toAccountSnapshot(): AccountSnapshot {
    val accountObj = optJSONObject("account")
    val account = accountObj?.toAccountSummary()
    val requiresOpenaiAuth = if (has("requiresOpenaiAuth") && !isNull("requiresOpenaiAuth")) {
        optBoolean("requiresOpenaiAuth")
    } else {
        null
    }
    return AccountSnapshot(
        account = account,
        requiresOpenaiAuth = requiresOpenaiAuth,
        accountError = optNullableString("accountError"),
        rateLimits = optJSONObject("rateLimits")?.toRateLimitSnapshot(),
        rateLimitsByLimitId = optJSONObject("rateLimitsByLimitId")
            ?.toRateLimitMap()
            .orEmpty(),
        rateLimitsError = optNullableString("rateLimitsError")
    )
}

/**
 * type defaults to chatgptDeviceCode. Every other field is optional and accepts camelCase or
 * snake_case.
 */
internal fun JSONObject.toAccountLoginChallenge(): AccountLoginChallenge =
    AccountLoginChallenge(
        type = optString("type", "chatgptDeviceCode"),
        loginId = optNullableString("loginId") ?: optNullableString("login_id"),
        verificationUrl = optNullableString("verificationUrl") ?: optNullableString("verification_url"),
        userCode = optNullableString("userCode") ?: optNullableString("user_code"),
        authUrl = optNullableString("authUrl") ?: optNullableString("auth_url")
    )

private fun JSONObject.toAccountSummary(): AccountSummary =
    AccountSummary(
        type = optNullableString("type"),
        email = optNullableString("email"),
        planType = optNullableString("planType") ?: optNullableString("plan_type")
    )

/**
 * Returns null when there is no non-blank limitId or limit_id; that also drops the entry from
 * toRateLimitMap.
 */
private fun JSONObject.toRateLimitSnapshot(): RateLimitSnapshot? {
    val id = optNullableString("limitId") ?: optNullableString("limit_id") ?: return null
    return RateLimitSnapshot(
        limitId = id,
        limitName = optNullableString("limitName") ?: optNullableString("limit_name"),
        primary = optJSONObject("primary")?.toRateLimitWindow(),
        secondary = optJSONObject("secondary")?.toRateLimitWindow(),
        credits = optJSONObject("credits")?.toCreditsSnapshot(),
        planType = optNullableString("planType") ?: optNullableString("plan_type"),
        rateLimitReachedType = optNullableString("rateLimitReachedType") ?: optNullableString("rate_limit_reached_type")
    )
}

/**
 * The map key is the JSON key, not the snapshot's limitId. linkedMapOf keeps the order in which
 * the source object yields its keys. Values that are not objects, or that lack a limit id, are
 * skipped.
 */
private fun JSONObject.toRateLimitMap(): Map<String, RateLimitSnapshot> {
    val result = linkedMapOf<String, RateLimitSnapshot>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val snapshot = optJSONObject(key)?.toRateLimitSnapshot() ?: continue
        result[key] = snapshot
    }
    return result
}

/**
 * Each window field stays null when absent, so a missing usedPercent stays distinct from 0.
 */
private fun JSONObject.toRateLimitWindow(): RateLimitWindow =
    RateLimitWindow(
        usedPercent = optIntNullable("usedPercent") ?: optIntNullable("used_percent"),
        windowDurationMins = optIntNullable("windowDurationMins") ?: optIntNullable("window_duration_mins"),
        resetsAt = optLongNullable("resetsAt") ?: optLongNullable("resets_at")
    )

/**
 * hasCredits and unlimited are tri-state, and hasCredits prefers the camelCase key. balance is
 * read as text, so a numeric balance comes back in its string form.
 */
private fun JSONObject.toCreditsSnapshot(): CreditsSnapshot =
    CreditsSnapshot(
        hasCredits = if (has("hasCredits") && !isNull("hasCredits")) {
            optBoolean("hasCredits")
        } else if (has("has_credits") && !isNull("has_credits")) {
            optBoolean("has_credits")
        } else {
            null
        },
        unlimited = if (has("unlimited") && !isNull("unlimited")) optBoolean("unlimited") else null,
        balance = optNullableString("balance") ?: optDoubleNullable("balance")?.toString()
    )

/**
 * Every list defaults to empty and every error field to null, so a partial response still gives a
 * usable snapshot.
 */
internal fun JSONObject.toExtensionSnapshot(): ExtensionSnapshot =
    ExtensionSnapshot(
        mcpServers = optJSONArray("mcpServers")?.toMcpServers().orEmpty(),
        skills = optJSONArray("skills")?.toSkills().orEmpty(),
        plugins = optJSONArray("plugins")?.toPlugins().orEmpty(),
        featuredPluginIds = optJSONArray("featuredPluginIds")?.toStringList().orEmpty(),
        marketplaceLoadErrors = optJSONArray("marketplaceLoadErrors")?.toStringList().orEmpty(),
        mcpError = optNullableString("mcpError"),
        skillsError = optNullableString("skillsError"),
        pluginsError = optNullableString("pluginsError")
    )

/**
 * A server without a name is dropped: the return@mapNotNull inside the constructor arguments skips
 * the entry before the object is built.
 */
private fun JSONArray.toMcpServers(): List<McpServerSummary> =
    (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        McpServerSummary(
            name = obj.optNullableString("name") ?: return@mapNotNull null,
            authStatus = obj.optNullableString("authStatus") ?: obj.optNullableString("auth_status"),
            toolCount = obj.optInt("toolCount", obj.optInt("tool_count", 0)),
            resourceCount = obj.optInt("resourceCount", obj.optInt("resource_count", 0)),
            resourceTemplateCount = obj.optInt("resourceTemplateCount", obj.optInt("resource_template_count", 0))
        )
    }

/**
 * description uses optString, so it is empty rather than null when missing. enabled is tri-state.
 */
private fun JSONArray.toSkills(): List<SkillSummary> =
    (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        SkillSummary(
            name = obj.optNullableString("name") ?: return@mapNotNull null,
            description = obj.optString("description"),
            path = obj.optNullableString("path"),
            scope = obj.optNullableString("scope"),
            enabled = if (obj.has("enabled") && !obj.isNull("enabled")) obj.optBoolean("enabled") else null,
            cwd = obj.optNullableString("cwd")
        )
    }

/**
 * A non-blank id is required. name falls back to id, and displayName tries displayName,
 * display_name, name and then id. installed, enabled and featured default to false.
 */
private fun JSONArray.toPlugins(): List<PluginSummary> =
    (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        val id = obj.optNullableString("id") ?: return@mapNotNull null
        PluginSummary(
            id = id,
            name = obj.optString("name", id),
            displayName = obj.optString("displayName", obj.optString("display_name", obj.optString("name", id))),
            description = obj.optString("description"),
            category = obj.optNullableString("category"),
            installed = obj.optBoolean("installed", false),
            enabled = obj.optBoolean("enabled", false),
            availability = obj.optNullableString("availability"),
            installPolicy = obj.optNullableString("installPolicy") ?: obj.optNullableString("install_policy"),
            authPolicy = obj.optNullableString("authPolicy") ?: obj.optNullableString("auth_policy"),
            capabilities = obj.optJSONArray("capabilities")?.toStringList().orEmpty(),
            marketplaceName = obj.optNullableString("marketplaceName") ?: obj.optNullableString("marketplace_name"),
            marketplacePath = obj.optNullableString("marketplacePath") ?: obj.optNullableString("marketplace_path"),
            featured = obj.optBoolean("featured", false)
        )
    }

/**
 * Both name and path are required; entries missing either one are dropped. isDirectory and isFile
 * are read separately and both default to false.
 */
internal fun JSONArray.toProjectFileEntries(): List<ProjectFileEntry> =
    (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        ProjectFileEntry(
            name = obj.optNullableString("name") ?: return@mapNotNull null,
            path = obj.optNullableString("path") ?: return@mapNotNull null,
            isDirectory = obj.optBoolean("isDirectory", false),
            isFile = obj.optBoolean("isFile", false)
        )
    }

/**
 * Missing keys never cause a failure here: path and name become empty, sizeBytes becomes 0, and
 * text stays null when absent or blank.
 */
internal fun JSONObject.toProjectFileContent(): ProjectFileContent =
    ProjectFileContent(
        path = optString("path"),
        name = optString("name"),
        text = optNullableString("text"),
        isText = optBoolean("isText", false),
        sizeBytes = optInt("sizeBytes", 0),
        truncated = optBoolean("truncated", false)
    )

/**
 * Strict: a non-object entry or a missing id throws. displayName falls back to id, and missing
 * effort or tier arrays give empty lists.
 */
internal fun JSONArray.toModelOptions(): List<ModelOption> =
    (0 until length()).map { index ->
        val obj = getJSONObject(index)
        val efforts = obj.optJSONArray("supportedReasoningEfforts")
        val serviceTiers = obj.optJSONArray("serviceTiers")
        ModelOption(
            id = obj.getString("id"),
            displayName = obj.optString("displayName", obj.getString("id")),
            description = obj.optString("description"),
            defaultReasoningEffort = obj.optNullableString("defaultReasoningEffort"),
            supportedReasoningEfforts = efforts?.let { array ->
                (0 until array.length()).map { effortIndex -> array.getString(effortIndex) }
            }.orEmpty(),
            serviceTiers = serviceTiers?.toServiceTierOptions().orEmpty(),
            isDefault = obj.optBoolean("isDefault", false)
        )
    }

/**
 * Entries without an id are dropped, and name falls back to the id.
 */
private fun JSONArray.toServiceTierOptions(): List<ServiceTierOption> =
    (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        ServiceTierOption(
            id = obj.optNullableString("id") ?: return@mapNotNull null,
            name = obj.optString("name", obj.optNullableString("id") ?: ""),
            description = obj.optString("description")
        )
    }

/**
 * mode is read from mode, or else from id; entries with neither are dropped. name defaults to the
 * mode.
 */
internal fun JSONArray.toCollaborationModeOptions(): List<CollaborationModeOption> =
    (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        val mode = obj.optNullableString("mode") ?: obj.optNullableString("id") ?: return@mapNotNull null
        CollaborationModeOption(
            name = obj.optString("name", mode),
            mode = mode,
            model = obj.optNullableString("model"),
            reasoningEffort = obj.optNullableString("reasoningEffort") ?: obj.optNullableString("reasoning_effort")
        )
    }

/**
 * Entries without an id are dropped. Missing settings give an all-default ThreadSettings rather
 * than null.
 */
internal fun JSONArray.toConfigProfileOptions(): List<ConfigProfileOption> =
    (0 until length()).mapNotNull { index ->
        val obj = optJSONObject(index) ?: return@mapNotNull null
        val id = obj.optNullableString("id") ?: return@mapNotNull null
        ConfigProfileOption(
            id = id,
            name = obj.optNullableString("name") ?: id,
            settings = obj.optJSONObject("settings")?.toThreadSettings() ?: ThreadSettings()
        )
    }

/**
 * Reads each setting as camelCase, then snake_case, and for the reasoning fields also the
 * model_-prefixed form; the first match wins. baseInstructions also accepts plain instructions.
 * webSearchAllowedDomains stays null when no array is present, which is distinct from an empty
 * list.
 */
internal fun JSONObject.toThreadSettings(): ThreadSettings =
    ThreadSettings(
        model = optNullableString("model"),
        modelProvider = optNullableString("modelProvider") ?: optNullableString("model_provider"),
        reviewModel = optNullableString("reviewModel") ?: optNullableString("review_model"),
        profile = optNullableString("profile"),
        reasoningEffort = optNullableString("reasoningEffort")
            ?: optNullableString("reasoning_effort")
            ?: optNullableString("model_reasoning_effort"),
        reasoningSummary = optNullableString("reasoningSummary")
            ?: optNullableString("reasoning_summary")
            ?: optNullableString("model_reasoning_summary"),
        verbosity = optNullableString("verbosity"),
        webSearch = optNullableString("webSearch") ?: optNullableString("web_search"),
        webSearchContextSize = optNullableString("webSearchContextSize") ?: optNullableString("web_search_context_size"),
        webSearchAllowedDomains = (optJSONArray("webSearchAllowedDomains") ?: optJSONArray("web_search_allowed_domains"))?.toStringList(),
        viewImage = if (has("viewImage") && !isNull("viewImage")) optBoolean("viewImage") else if (has("view_image") && !isNull("view_image")) optBoolean("view_image") else null,
        baseInstructions = optNullableString("baseInstructions") ?: optNullableString("instructions"),
        developerInstructions = optNullableString("developerInstructions") ?: optNullableString("developer_instructions"),
        approvalPolicy = optNullableString("approvalPolicy") ?: optNullableString("approval_policy"),
        approvalsReviewer = optNullableString("approvalsReviewer") ?: optNullableString("approvals_reviewer"),
        sandboxMode = optNullableString("sandboxMode") ?: optNullableString("sandbox_mode"),
        networkAccess = when {
            // networkAccess is tri-state: a present false stays false, while a missing key or JSON
            // null gives null. viewImage follows the same rule.
            has("networkAccess") && !isNull("networkAccess") -> optBoolean("networkAccess")
            has("network_access") && !isNull("network_access") -> optBoolean("network_access")
            else -> null
        },
        serviceTier = optNullableString("serviceTier") ?: optNullableString("service_tier"),
        personality = optNullableString("personality"),
        memoryMode = optNullableString("memoryMode") ?: optNullableString("memory_mode"),
        collaborationMode = optNullableString("collaborationMode") ?: optNullableString("collaboration_mode")
    )

/**
 * Writes only the non-null settings, always under camelCase keys, which toThreadSettings reads
 * first. A null field is left out rather than sent as JSON null.
 */
internal fun ThreadSettings.toJson(): JSONObject =
    JSONObject().apply {
        model?.let { put("model", it) }
        modelProvider?.let { put("modelProvider", it) }
        reviewModel?.let { put("reviewModel", it) }
        profile?.let { put("profile", it) }
        reasoningEffort?.let { put("reasoningEffort", it) }
        reasoningSummary?.let { put("reasoningSummary", it) }
        verbosity?.let { put("verbosity", it) }
        webSearch?.let { put("webSearch", it) }
        webSearchContextSize?.let { put("webSearchContextSize", it) }
        // An empty domain list is still written, as an empty array.
        webSearchAllowedDomains?.let { put("webSearchAllowedDomains", JSONArray(it)) }
        viewImage?.let { put("viewImage", it) }
        baseInstructions?.let { put("baseInstructions", it) }
        developerInstructions?.let { put("developerInstructions", it) }
        approvalPolicy?.let { put("approvalPolicy", it) }
        approvalsReviewer?.let { put("approvalsReviewer", it) }
        sandboxMode?.let { put("sandboxMode", it) }
        networkAccess?.let { put("networkAccess", it) }
        serviceTier?.let { put("serviceTier", it) }
        personality?.let { put("personality", it) }
        memoryMode?.let { put("memoryMode", it) }
        collaborationMode?.let { put("collaborationMode", it) }
    }

/**
 * type is always written. branch, sha, title and instructions are left out when null or blank.
 */
internal fun ReviewTarget.toJson(): JSONObject =
    JSONObject().apply {
        put("type", type)
        branch?.takeIf { it.isNotBlank() }?.let { put("branch", it) }
        sha?.takeIf { it.isNotBlank() }?.let { put("sha", it) }
        title?.takeIf { it.isNotBlank() }?.let { put("title", it) }
        instructions?.takeIf { it.isNotBlank() }?.let { put("instructions", it) }
    }

/**
 * Each attachment becomes an object holding its type plus only the fields that type uses. image
 * sends url; skill and mention send path and name; localImage sends path, base64 data, MIME type,
 * file name and name. Any other type is sent with its type alone. Blank values are always left
 * out.
 */
internal fun List<PromptAttachment>.toInputItemsJson(): JSONArray =
    JSONArray().apply {
        this@toInputItemsJson.forEach { attachment ->
            val item = JSONObject().put("type", attachment.type)
            when (attachment.type) {
                "image" -> attachment.url?.takeIf { it.isNotBlank() }?.let { item.put("url", it) }
                "skill", "mention" -> {
                    attachment.path?.takeIf { it.isNotBlank() }?.let { item.put("path", it) }
                    attachment.name?.takeIf { it.isNotBlank() }?.let { item.put("name", it) }
                }
                "localImage" -> {
                    attachment.path?.takeIf { it.isNotBlank() }?.let { item.put("path", it) }
                    attachment.dataBase64?.takeIf { it.isNotBlank() }?.let { item.put("dataBase64", it) }
                    attachment.mimeType?.takeIf { it.isNotBlank() }?.let { item.put("mimeType", it) }
                    attachment.fileName?.takeIf { it.isNotBlank() }?.let { item.put("fileName", it) }
                    attachment.name?.takeIf { it.isNotBlank() }?.let { item.put("name", it) }
                }
            }
            put(item)
        }
    }

/**
 * Joins the prompt and one bracketed tag per attachment with newlines. For prompt "fix it" and a
 * localImage labelled shot.png, the result is "fix it\n[local image: shot.png]". A blank prompt is
 * left out, so attachments alone give only the tags.
 */
internal fun promptDisplayText(prompt: String, attachments: List<PromptAttachment>): String {
    val parts = mutableListOf<String>()
    if (prompt.isNotBlank()) {
        parts.add(prompt)
    }
    attachments.forEach { attachment ->
        parts.add("[${attachment.type.toAttachmentTypeLabel()}: ${attachment.label}]")
    }
    return parts.joinToString("\n")
}

/**
 * Unknown types are labelled "context".
 */
private fun String.toAttachmentTypeLabel(): String =
    when (this) {
        "image" -> "image"
        "localImage" -> "local image"
        "skill" -> "skill"
        "mention" -> "mention"
        else -> "context"
    }

/**
 * The array index is passed down so a prompt without an id gets a fallback id. Non-object entries
 * and empty prompts are skipped.
 */
internal fun JSONArray.toQueuedPrompts(defaultThreadId: String): List<QueuedPrompt> =
    (0 until length()).mapNotNull { index ->
        optJSONObject(index)?.toQueuedPrompt(defaultThreadId, index)
    }

/**
 * threadId falls back to defaultThreadId. Without an id, the id becomes
 * "queued-<threadId>-<index>", so the third entry of thread t1 is queued-t1-2. displayText is
 * built with promptDisplayText when not supplied; createdAt defaults to 0 and source to "mac".
 */
private fun JSONObject.toQueuedPrompt(defaultThreadId: String, index: Int = 0): QueuedPrompt? {
    val threadId =
        optNullableString("threadId")
            ?: optNullableString("thread_id")
            ?: optNullableString("conversationId")
            ?: optNullableString("conversation_id")
            ?: defaultThreadId
    // Attachments are read before the emptiness check, so a prompt made only of attachments is
    // kept.
    val attachments = (
            optJSONArray("attachments")
                ?: optJSONArray("inputItems")
                ?: optJSONArray("input_items")
        )?.toPromptAttachments().orEmpty()
    val text =
        optNullableString("text")
            ?: optNullableString("prompt")
            ?: optNullableString("message")
            ?: ""
    // Returns null only when the text is blank and there are no attachments.
    if (text.isBlank() && attachments.isEmpty()) {
        return null
    }
    val id =
        optNullableString("id")
            ?: optNullableString("messageId")
            ?: optNullableString("message_id")
            ?: "queued-$threadId-$index"
    return QueuedPrompt(
        id = id,
        threadId = threadId,
        text = text,
        displayText = optNullableString("displayText")
            ?: optNullableString("display_text")
            ?: promptDisplayText(text, attachments),
        attachments = attachments,
        createdAt = optLongNullable("createdAt") ?: optLongNullable("created_at") ?: 0L,
        source = optNullableString("source") ?: "mac"
    )
}

private fun JSONArray.toPromptAttachments(): List<PromptAttachment> =
    (0 until length()).mapNotNull { index ->
        optJSONObject(index)?.toPromptAttachment(index)
    }

/**
 * Requires a type, and returns null for "text" items, so only non-text inputs become attachments.
 * label tries label, name, fileName, file_name, path and url, then "<type> <position>" counted
 * from 1; an unlabelled image at index 2 becomes "image 3".
 */
private fun JSONObject.toPromptAttachment(index: Int = 0): PromptAttachment? {
    val type = optNullableString("type") ?: return null
    if (type == "text") {
        return null
    }
    val label =
        optNullableString("label")
            ?: optNullableString("name")
            ?: optNullableString("fileName")
            ?: optNullableString("file_name")
            ?: optNullableString("path")
            ?: optNullableString("url")
            ?: "$type ${index + 1}"
    return PromptAttachment(
        type = type,
        label = label,
        url = optNullableString("url") ?: optNullableString("imageUrl") ?: optNullableString("image_url"),
        path = optNullableString("path") ?: optNullableString("localPath") ?: optNullableString("local_path"),
        name = optNullableString("name"),
        dataBase64 = optNullableString("dataBase64") ?: optNullableString("data_base64"),
        mimeType = optNullableString("mimeType") ?: optNullableString("mime_type"),
        fileName = optNullableString("fileName") ?: optNullableString("file_name")
    )
}

/**
 * Treats a missing key, JSON null and a blank string all as null. The readers above rely on this
 * so that an empty value falls through to the next alternative key.
 */
internal fun JSONObject.optNullableString(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotBlank() } else null

/**
 * The has and isNull checks let callers tell an absent value from 0, whereas optLong alone would
 * give 0 for both.
 */
private fun JSONObject.optLongNullable(name: String): Long? =
    if (has(name) && !isNull(name)) optLong(name) else null

/**
 * Same absence rule as optLongNullable, for Int values.
 */
private fun JSONObject.optIntNullable(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null

/**
 * Same absence rule as optLongNullable, for Double values.
 */
private fun JSONObject.optDoubleNullable(name: String): Double? =
    if (has(name) && !isNull(name)) optDouble(name) else null

/**
 * Event payloads may carry the thread id in either camelCase or snake_case.
 */
internal fun JSONObject.optEventThreadId(): String? =
    optNullableString("threadId") ?: optNullableString("thread_id")

internal fun JSONObject.optEventTurnId(): String? =
    optNullableString("turnId") ?: optNullableString("turn_id")

/**
 * Accepts status either as a string or as an object whose type holds the value;
 * {"status":{"type":"active"}} gives "running". Returns null when neither form is present.
 */
internal fun JSONObject.optStatusString(): String? {
    optNullableString("status")?.let { return normalizeThreadStatus(it) }
    val statusObject = optJSONObject("status") ?: return null
    return statusObject.optNullableString("type")?.let { normalizeThreadStatus(it) }
}

/**
 * Maps active, busy and working to running, and notLoaded to idle. Every other value passes
 * through unchanged.
 */
private fun normalizeThreadStatus(status: String): String =
    when (status) {
        "active", "busy", "working" -> "running"
        "notLoaded" -> "idle"
        else -> status
    }

/**
 * Concatenates the older messages, then the current ones, and keeps only the first occurrence of
 * each id. A duplicate id therefore keeps the older copy and its position.
 */
internal fun mergeMessages(olderMessages: List<ChatMessage>, currentMessages: List<ChatMessage>): List<ChatMessage> {
    val seen = linkedSetOf<String>()
    return (olderMessages + currentMessages).filter { message -> seen.add(message.id) }
}

/**
 * Adds live assistant messages that history does not already cover. With preferLive, history
 * entries sharing an id with a live message are removed first, so the live copy replaces them but
 * is appended at the end. Empty live input returns history unchanged.
 */
internal fun mergeLiveAssistantMessages(
    historyMessages: List<ChatMessage>,
    liveMessages: List<ChatMessage>,
    preferLive: Boolean
): List<ChatMessage> {
    if (liveMessages.isEmpty()) {
        return historyMessages
    }

    val liveIds = liveMessages.map { it.id }.toSet()
    val withoutStaleLiveMessages = if (preferLive) {
        historyMessages.filterNot { it.id in liveIds }
    } else {
        historyMessages
    }
    // A live message is left out when history has its id, or has a plain assistant message with
    // matching text.
    val missingLiveMessages = liveMessages.filterNot { liveMessage ->
        withoutStaleLiveMessages.any { history ->
            history.id == liveMessage.id || history.matchesAssistantText(liveMessage.text)
        }
    }
    return withoutStaleLiveMessages + missingLiveMessages
}

/**
 * The text is trimmed first, and blank text never matches.
 */
internal fun List<ChatMessage>.containsAssistantText(text: String): Boolean {
    val target = text.trim()
    return target.isNotBlank() && any { message -> message.matchesAssistantText(target) }
}

internal fun List<ChatMessage>.containsAssistantMessage(message: ChatMessage): Boolean =
    any { current ->
        current.id == message.id || current.matchesAssistantText(message.text)
    }

/**
 * Only assistant messages without an activity can match. Two texts match when they are equal after
 * trimming, or when one contains the first 1,000 characters of the other, so "Hello" matches
 * "Hello world" in either direction.
 */
private fun ChatMessage.matchesAssistantText(text: String): Boolean {
    val target = text.trim()
    if (target.isBlank()) return false
    val targetPrefix = target.take(1_000)
    return role == "assistant" &&
        activity == null &&
        this.text.trim().let { candidate ->
            candidate.isNotBlank() &&
                (candidate == target || candidate.contains(targetPrefix) || target.contains(candidate.take(1_000)))
        }
}

/**
 * Returns null for a blank patch or a patch without +/- lines, so the search below skips such
 * activities.
 */
private fun activityDiffStats(activity: RemoteActivity): DiffStats? {
    val patch = activity.patch.takeIf { it.isNotBlank() } ?: return null
    return countDiffStatsFromPatch(patch).takeIf { it.added > 0 || it.removed > 0 }
}

// Prefers the latest turn diff activity, then any activity carrying a patch.
internal fun List<ChatMessage>.diffStatsFromActivityMessages(): DiffStats? =
    reversed().firstNotNullOfOrNull { message ->
        val activity = message.activity ?: return@firstNotNullOfOrNull null
        // A turn diff is recognized either by the "Turn diff" title that toRemoteActivity assigns
        // or by an id starting with "diff-".
        if (activity.title == "Turn diff" || activity.id.startsWith("diff-")) {
            activityDiffStats(activity)
        } else {
            null
        }
    } ?: reversed().firstNotNullOfOrNull { message -> message.activity?.let(::activityDiffStats) }

/**
 * Strict: a non-object entry or a missing id throws. role and text are empty strings when missing.
 */
internal fun JSONArray.toMessages(): List<ChatMessage> =
    (0 until length()).map { index ->
        val obj = getJSONObject(index)
        ChatMessage(
            id = obj.getString("id"),
            role = obj.optString("role"),
            text = obj.optString("text"),
            activity = obj.optJSONObject("activity")?.toMessageActivity()
        )
    }

/**
 * Returns null when the id is missing, which drops only the activity and keeps the message. Other
 * fields get display defaults such as kind "activity" and status "completed".
 */
private fun JSONObject.toMessageActivity(): RemoteActivity? =
    RemoteActivity(
        id = optNullableString("id") ?: return null,
        kind = optNullableString("kind") ?: "activity",
        title = optNullableString("title") ?: "Codex activity",
        detail = optNullableString("detail") ?: "Codex activity on the Mac",
        status = optNullableString("status") ?: "completed",
        approvalId = optNullableString("approvalId") ?: optNullableString("approval_id"),
        availableDecisions = (
            optJSONArray("availableDecisions")
                ?: optJSONArray("available_decisions")
        )?.toStringList().orEmpty(),
        command = optNullableString("command"),
        cwd = optNullableString("cwd"),
        output = optNullableString("output").orEmpty(),
        patch = optNullableString("patch").orEmpty(),
        files = optJSONArray("files")?.toStringList().orEmpty(),
        savedPath = optNullableString("savedPath") ?: optNullableString("saved_path"),
        revisedPrompt = optNullableString("revisedPrompt") ?: optNullableString("revised_prompt"),
        imageUrls = (
            optJSONArray("imageUrls")
                ?: optJSONArray("image_urls")
        )?.toStringList().orEmpty()
    )

/**
 * Builds an activity from an event object of the form {event, params}, using defaultStatus as its
 * status. The id prefers the approval id, then the item ids, then the event name. Only when all of
 * these are blank is it "<event>-<current millis>", which differs on every call.
 */
internal fun JSONObject.toRemoteActivity(defaultStatus: String): RemoteActivity {
    val params = optJSONObject("params") ?: JSONObject()
    val item = params.optJSONObject("item")
    val itemType = item?.optNullableString("type")
    val approvalId = params.optNullableString("approvalId")
    val itemId = params.optNullableString("itemId")
        ?: params.optNullableString("item_id")
        ?: item?.optNullableString("id")
        ?: item?.optNullableString("call_id")
        ?: item?.optNullableString("callId")
        ?: approvalId
        ?: optString("event")
    val event = optString("event", "activity")
    // kind falls back to the last dotted segment of the event name, so turn.diff.updated gives
    // updated.
    val kind = params.optNullableString("kind")
        ?: itemType
        ?: event.substringAfterLast(".")
    val savedPath = params.optNullableString("savedPath") ?: params.optNullableString("saved_path")
    val revisedPrompt = params.optNullableString("revisedPrompt")
        ?: params.optNullableString("revised_prompt")
        ?: params.optJSONArray("revisedPrompts")?.toStringList()?.joinToString("\n")
        ?: params.optJSONArray("revised_prompts")?.toStringList()?.joinToString("\n")
    // Collects image URLs from all four keys, each given as an array or a single string.
    // Duplicates are removed when the activity is built.
    val imageUrls = buildList {
        addAll(params.optStringList("imageUrls"))
        addAll(params.optStringList("image_urls"))
        addAll(params.optStringList("remoteImageUrls"))
        addAll(params.optStringList("remote_image_urls"))
    }
    // An explicit title wins. Otherwise event names are checked before kind, so an approval event
    // is titled "Approval required" whatever its kind. Unmatched events use the raw event name.
    val title = params.optNullableString("title")
        ?: params.optNullableString("toolTitle")
        ?: params.optNullableString("tool_title")
        ?: when {
            event.startsWith("approval.") -> "Approval required"
            event == "turn.diff.updated" -> "Turn diff"
            event.startsWith("image.generation") -> "Image generation"
            event == "image.view" -> "Image view"
            event.startsWith("file.change") -> "File change"
            event.startsWith("reasoning.") -> "Reasoning"
            event.contains("output", ignoreCase = true) -> "Command output"
            kind == "webSearch" || kind == "web_search_call" -> "Web search"
            kind == "command" -> "Command"
            kind == "commandExecution" -> "Command"
            kind == "fileChange" -> "File change"
            kind == "imageGeneration" -> "Image generation"
            kind == "imageView" -> "Image view"
            else -> event
        }
    val command = params.optNullableString("command")
    // detail falls through command, reason, revised prompt, saved path, search query and path to a
    // fixed placeholder; mergeActivity treats that placeholder as "no detail".
    val detail = params.optNullableString("detail")
        ?: command
        ?: params.optNullableString("reason")
        ?: revisedPrompt
        ?: savedPath
        ?: params.optNullableString("query")
        ?: item?.optNullableString("query")
        ?: item?.optJSONObject("action")?.let { action -> action.webSearchActionDetail() }
        ?: item?.optNullableString("path")
        ?: "Codex activity on the Mac"
    // output holds only this event's text, and mergeActivity appends it to what earlier events
    // collected.
    return RemoteActivity(
        id = approvalId ?: itemId.ifBlank { "$event-${System.currentTimeMillis()}" },
        kind = kind,
        title = title,
        detail = detail,
        status = defaultStatus,
        approvalId = approvalId,
        availableDecisions = (
            params.optJSONArray("availableDecisions")
                ?: params.optJSONArray("available_decisions")
        )?.toStringList().orEmpty(),
        command = command,
        cwd = params.optNullableString("cwd"),
        output = params.optNullableString("delta")
            ?: params.optNullableString("output")
            ?: params.optNullableString("text")
            ?: params.optNullableString("chunk")
            .orEmpty(),
        patch = params.optNullableString("patch")
            ?: params.optNullableString("diff")
            ?: params.optNullableString("unifiedDiff")
            ?: params.optNullableString("unified_diff")
            .orEmpty(),
        files = params.activityFiles(),
        savedPath = savedPath,
        revisedPrompt = revisedPrompt,
        imageUrls = imageUrls.distinct()
    )
}

/**
 * Folds a new event into the existing activity with the same id. Output is appended and trimmed to
 * its last 4,000 characters. The newest non-blank patch replaces the old one and is cut to its
 * last 8,000 characters. Files and image URLs are combined in order and capped at 12 each.
 */
internal fun mergeActivity(previous: RemoteActivity?, incoming: RemoteActivity): RemoteActivity {
    if (previous == null) {
        return incoming
    }

    val mergedOutput = (previous.output + incoming.output).takeLast(4_000)
    val mergedPatch = incoming.patch.ifBlank { previous.patch }.takeLast(8_000)
    val mergedFiles = (previous.files + incoming.files).distinct().take(12)
    val mergedImageUrls = (previous.imageUrls + incoming.imageUrls).distinct().take(12)
    // Generic titles (item/..., "Command output", the placeholder) never overwrite an earlier
    // title. For example, an activity titled "Command" keeps that title when its output events
    // arrive.
    val mergedTitle = when {
        incoming.title.startsWith("item/") -> previous.title
        incoming.title == "Command output" -> previous.title
        incoming.title == "Codex activity on the Mac" -> previous.title
        else -> incoming.title
    }
    val mergedDetail = when {
        incoming.detail != "Codex activity on the Mac" -> incoming.detail
        else -> previous.detail
    }
    // Starts from incoming, so status and kind always come from the newest event, while nullable
    // fields keep their earlier values when the new event lacks them. liveSequence keeps the
    // earlier value once that value is positive.
    return incoming.copy(
        title = mergedTitle,
        detail = mergedDetail,
        approvalId = incoming.approvalId ?: previous.approvalId,
        availableDecisions = incoming.availableDecisions.ifEmpty { previous.availableDecisions },
        command = incoming.command ?: previous.command,
        cwd = incoming.cwd ?: previous.cwd,
        output = mergedOutput,
        patch = mergedPatch,
        files = mergedFiles,
        savedPath = incoming.savedPath ?: previous.savedPath,
        revisedPrompt = incoming.revisedPrompt ?: previous.revisedPrompt,
        imageUrls = mergedImageUrls,
        liveSequence = if (previous.liveSequence > 0L) previous.liveSequence else incoming.liveSequence
    )
}

/**
 * Uses the first source found, in this order: change arrays (strings or objects with a path), the
 * keys of a change map, files or paths arrays, single path strings, then local image path arrays.
 * An empty array found early still wins and gives an empty list.
 */
private fun JSONObject.activityFiles(): List<String> =
    (
        optJSONArray("changes")
            ?: optJSONArray("fileChanges")
        )?.toFileList()
        ?: (
            optJSONObject("changes")
                ?: optJSONObject("fileChanges")
            )?.keysList()
        ?: optJSONArray("files")?.toStringList()
        ?: optJSONArray("paths")?.toStringList()
        ?: optNullableString("savedPath")?.let(::listOf)
        ?: optNullableString("saved_path")?.let(::listOf)
        ?: optNullableString("files")?.let(::listOf)
        ?: optNullableString("paths")?.let(::listOf)
        ?: optNullableString("path")?.let(::listOf)
        ?: optNullableString("file")?.let(::listOf)
        ?: optNullableString("filePath")?.let(::listOf)
        ?: optJSONArray("localImagePaths")?.toStringList()
        ?: optJSONArray("local_image_paths")?.toStringList()
        ?: emptyList()

/**
 * Several queries are joined with newlines. An empty queries array falls through to url.
 */
private fun JSONObject.webSearchActionDetail(): String? =
    optNullableString("query")
        ?: optJSONArray("queries")?.toStringList()?.takeIf { it.isNotEmpty() }?.joinToString("\n")
        ?: optNullableString("url")

/**
 * Accepts plain strings or objects that carry path, file, filePath or relativePath. Blanks and
 * duplicates are removed.
 */
private fun JSONArray.toFileList(): List<String> =
    (0 until length()).mapNotNull { index ->
        when (val item = opt(index)) {
            is String -> item
            is JSONObject -> item.optNullableString("path")
                ?: item.optNullableString("file")
                ?: item.optNullableString("filePath")
                ?: item.optNullableString("relativePath")
            else -> null
        }
    }.filter { it.isNotBlank() }.distinct()

/**
 * Keys come out in the JSONObject's iteration order.
 */
private fun JSONObject.keysList(): List<String> =
    buildList {
        val iterator = keys()
        while (iterator.hasNext()) {
            add(iterator.next())
        }
    }

/**
 * Blank entries are dropped, and non-string entries are turned into text by optString.
 */
private fun JSONArray.toStringList(): List<String> =
    (0 until length()).mapNotNull { index -> optString(index).takeIf { it.isNotBlank() } }

/**
 * Accepts either an array or a single string under the same key. A missing key gives an empty
 * list.
 */
private fun JSONObject.optStringList(name: String): List<String> =
    optJSONArray(name)?.toStringList()
        ?: optNullableString(name)?.let(::listOf).orEmpty()

/**
 * Prefixes the item id with "live-". A null or blank id always maps to live-assistant-1, so all
 * such messages share one id.
 */
internal fun liveAssistantMessageId(itemId: String?): String =
    itemId?.takeIf { it.isNotBlank() }?.let { "live-$it" } ?: "live-assistant-1"

// Stand-in for the desktop coding agent that the app drives over the relay (not the real agent):
// in-memory projects, threads, turns, settings, account and extensions; real folder listing and
// reading, and real shell commands (`sh -c`, in the thread's folder, with a time limit).
// A prompt line `run: CMD` asks approval for CMD; `image: TEXT` writes a small PNG.
package com.openai.codexremote.stubs

import com.openai.codexremote.isApprovalApproveDecision
import com.openai.codexremote.isApprovalDenyDecision
import com.openai.codexremote.isApprovalSessionDecision
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

internal class DesktopAgent(
    private val root: () -> File?,
    private val stepMillis: () -> Long,
    private val commandTimeoutMillis: () -> Long,
    private val loginDelayMillis: () -> Long,
    private val pageSize: () -> Int,
    private val emit: (event: String, params: JSONObject) -> Unit,
) {
    private class Project(val path: String, var name: String, var updatedAt: Long)

    private class Thr(
        val id: String, var title: String, val cwd: String, val projectId: String?, var settings: JSONObject?,
    ) {
        val createdAt = now()
        var updatedAt = createdAt
        val messages = mutableListOf<JSONObject>()
        val patches = mutableListOf<Pair<String, String>>() // turn id to the patch its commands made
        val queued = mutableListOf<JSONObject>()
        var goal: JSONObject? = null
        var archived = false
        var turn: Turn? = null
        var sessionApproved = false
        var inputTokens = 0L
        var outputTokens = 0L
    }

    private class Turn(val id: String, val thread: Thr) {
        val steps = ArrayDeque<Pair<String, String>>() // ("text" | "run" | "image", text)
        val reply = StringBuilder()
        var segment = 1
        var approval: String? = null
        var future: ScheduledFuture<*>? = null
        var done = false
        val itemId get() = "$id-msg-$segment"
    }

    private class CmdResult(val output: String, val exitCode: Int?, val timedOut: Boolean, val truncated: Boolean)

    val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "desktop-agent").apply { isDaemon = true } }
    private val workers = Executors.newCachedThreadPool { Thread(it, "desktop-command").apply { isDaemon = true } }
    private val projects = linkedMapOf<String, Project>()
    private val threads = linkedMapOf<String, Thr>()
    private val approvals = mutableMapOf<String, Pair<Turn, String>>()
    private val plugins = linkedMapOf("shell-tools" to false, "notes" to false)
    private var defaults = defaultSettings()
    private var loggedIn = true
    private var pendingLogin: String? = null
    private var usedPercent = 0
    private var memories = 0
    private var counter = 0
    private var buffered: MutableList<Pair<String, JSONObject>>? = null
    private val imageDir by lazy { kotlin.io.path.createTempDirectory("desktop-stand-in").toFile() }

    fun addProject(dir: File) = executor.execute { addProjectNow(dir, null) }

    /** Answers on the agent thread; events raised while answering follow the response. */
    fun handle(method: String, params: JSONObject, respond: (JSONObject?, String?) -> Unit) = executor.execute {
        val events = mutableListOf<Pair<String, JSONObject>>().also { buffered = it }
        try {
            dispatch(method, params, respond)?.let { respond(it, null) }
        } catch (error: Exception) {
            events.clear()
            respond(null, error.message ?: error.toString())
        } finally {
            buffered = null
        }
        events.forEach { (name, payload) -> emit(name, payload) }
    }

    private fun dispatch(m: String, p: JSONObject, respond: (JSONObject?, String?) -> Unit): JSONObject? = when (m) {
        "project.list" -> JSONObject().put("projects", JSONArray(projects.values.sortedByDescending { it.updatedAt }.map(::projectJson)))
        "project.create" -> {
            val path = p.optString("path").trim().ifBlank { fail("Folder path is required") }
            val dir = File(path).let { if (it.isAbsolute) it else File(root() ?: File("."), path) }.canonicalFile
            if (!dir.isDirectory) fail("Not a folder on this machine: $path")
            val project = addProjectNow(dir, p.optString("name").trim().ifBlank { null })
            JSONObject().put("projectId", project.path).put("project", projectJson(project))
        }
        "project.rename" -> {
            val project = project(p)
            project.name = p.optString("name").trim().ifBlank { fail("Project name is required") }
            project.updatedAt = now()
            event("project.renamed", null, JSONObject().put("projectId", project.path).put("name", project.name))
            JSONObject().put("project", projectJson(project))
        }
        "project.delete" -> {
            projects.remove(project(p).path)
            event("project.deleted", null, JSONObject().put("projectId", p.optString("projectId")))
            JSONObject().put("projectId", p.optString("projectId"))
        }
        "project.files.list" -> {
            val dir = inside(project(p), p.optString("path"))
            if (!dir.isDirectory) fail("Not a folder: ${dir.path}")
            val entries = dir.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })).map {
                JSONObject().put("name", it.name).put("path", it.path).put("isDirectory", it.isDirectory).put("isFile", it.isFile)
            }
            JSONObject().put("projectId", p.optString("projectId")).put("path", dir.path).put("entries", JSONArray(entries))
        }
        "project.file.read" -> {
            val file = inside(project(p), p.optString("path"))
            if (!file.isFile) fail("Not a file: ${file.path}")
            val bytes = file.inputStream().use { it.readNBytes(MAX_READ) }
            val isText = bytes.none { it == 0.toByte() }
            JSONObject().put("file", JSONObject().put("path", file.path).put("name", file.name).put("isText", isText)
                .put("text", if (isText) String(bytes) else null).put("sizeBytes", file.length()).put("truncated", file.length() > MAX_READ))
        }
        "thread.list" -> JSONObject().put("threads", threadsJson(archived = false))
        "thread.archive.list" -> JSONObject().put("threads", threadsJson(archived = true))
        "thread.create" -> {
            val project = p.optString("projectId").takeIf { it.isNotBlank() }?.let { projects[it] ?: fail("Unknown project: $it") }
            val cwd = project?.path ?: p.optString("cwd").trim().ifBlank { fail("A project or folder is required") }
                .let { File(it).canonicalFile }.also { if (!it.isDirectory) fail("Not a folder: $it") }.path
            val settings = p.optJSONObject("settings")?.takeIf { it.length() > 0 }?.also(::checkSettings)
            val thread = newThread(p.optString("title").trim().ifBlank { NEW_TITLE }, cwd, project?.path ?: projects[cwd]?.path, settings)
            page(thread).put("thread", threadJson(thread))
        }
        "thread.read", "thread.resume" -> thread(p).let { page(it).put("thread", threadJson(it)).put("queuedPrompts", JSONArray(it.queued)) }
        "thread.messages.list" -> thread(p).let { page(it, p.optString("cursor").toIntOrNull() ?: it.messages.size, p.optInt("limit", pageSize())) }
        "thread.rename" -> {
            val thread = thread(p)
            rename(thread, p.optString("title").trim().ifBlank { fail("Title is required") })
            JSONObject().put("thread", threadJson(thread))
        }
        "thread.archive", "thread.unarchive" -> {
            val thread = thread(p).apply { archived = m == "thread.archive"; updatedAt = now() }
            event(if (thread.archived) "thread.archived" else "thread.unarchived", thread, JSONObject().put("thread", threadJson(thread)))
            JSONObject().put("thread", threadJson(thread))
        }
        "thread.delete" -> {
            val thread = thread(p)
            thread.turn?.let { it.done = true; it.future?.cancel(false); it.approval?.let(approvals::remove) }
            threads.remove(thread.id)
            event("thread.deleted", thread, JSONObject())
            JSONObject().put("threadId", thread.id)
        }
        "thread.archive.clear" -> {
            val ids = threads.values.filter { it.archived }.map { it.id }
            ids.forEach { threads.remove(it) }
            event("thread.archive.cleared", null, JSONObject().put("threadIds", JSONArray(ids)))
            JSONObject().put("threadIds", JSONArray(ids))
        }
        "thread.fork" -> {
            val source = thread(p)
            val fork = newThread("Fork of ${source.title}", source.cwd, source.projectId, source.settings?.let { JSONObject(it.toString()) })
            source.messages.mapTo(fork.messages) { JSONObject(it.toString()) }
            fork.patches += source.patches
            fork.goal = source.goal
            page(fork).put("thread", threadJson(fork))
        }
        "thread.compact" -> {
            val thread = idle(thread(p))
            thread.inputTokens = thread.messages.takeLast(2).sumOf { words(it.optString("text")) }.toLong()
            thread.outputTokens = 0
            event("thread.compacted", thread, JSONObject())
            event("thread.token_usage.updated", thread, JSONObject().put("tokenUsage", usage(thread)))
            JSONObject().put("thread", threadJson(thread))
        }
        "thread.rollback" -> {
            val thread = idle(thread(p))
            val turns = thread.messages.mapNotNull { it.optString("turnId").ifBlank { null } }.distinct()
                .takeLast(p.optInt("numTurns", 1).coerceAtLeast(1)).toSet().ifEmpty { fail("Nothing to roll back") }
            thread.messages.removeAll { it.optString("turnId") in turns }
            thread.patches.removeAll { it.first in turns }
            thread.updatedAt = now()
            event("thread.rolled_back", thread, JSONObject().put("numTurns", turns.size))
            page(thread).put("thread", threadJson(thread))
        }
        "thread.goal.update" -> {
            val thread = thread(p)
            val objective = p.optString("objective").trim().ifBlank { fail("Goal objective is required") }
            val goal = JSONObject().put("objective", objective).put("status", "active")
                .put("createdAt", thread.goal?.optLong("createdAt") ?: now()).put("updatedAt", now())
            thread.goal = goal
            event("thread.goal.updated", thread, JSONObject().put("goal", goal))
            JSONObject().put("goal", goal)
        }
        "thread.goal.clear" -> {
            thread(p).also { it.goal = null; event("thread.goal.cleared", it, JSONObject()) }
            JSONObject()
        }
        "thread.diff.read" -> thread(p).let { thread ->
            val patch = thread.patches.joinToString("") { it.second }
            JSONObject().put("diff", JSONObject().put("threadId", thread.id).put("title", thread.title).put("cwd", thread.cwd)
                .put("patch", patch).put("diffStats", stats(patch)))
        }
        "turn.start" -> {
            val thread = thread(p)
            val prompt = p.optString("prompt").trim()
            val items = p.optJSONArray("items") ?: JSONArray()
            if (prompt.isBlank() && items.length() == 0) fail("Prompt is empty")
            p.optJSONObject("settings")?.takeIf { it.length() > 0 }?.let { checkSettings(it); thread.settings = it }
            if (thread.turn != null) {
                // A prompt for a busy thread waits in the thread's queue as a follow-up.
                val queued = JSONObject().put("id", id("queued")).put("threadId", thread.id).put("text", prompt)
                    .put("displayText", displayText(prompt, items)).put("attachments", items).put("createdAt", System.currentTimeMillis()).put("source", "mac")
                thread.queued += queued
                queueChanged(thread)
                JSONObject().put("queued", true).put("promptId", queued.getString("id"))
            } else {
                JSONObject().put("turnId", startTurn(thread, prompt, items).id)
            }
        }
        "turn.steer" -> {
            val turn = running(thread(p), p.optString("turnId"))
            steer(turn, p.optString("prompt").trim(), p.optJSONArray("items") ?: JSONArray())
            JSONObject().put("turnId", turn.id)
        }
        "turn.interrupt" -> {
            val turn = running(thread(p), p.optString("turnId"))
            finish(turn, "turn.interrupted")
            JSONObject().put("turnId", turn.id)
        }
        "queued_prompt.delete", "queued_prompt.steer" -> {
            val thread = thread(p)
            val prompt = thread.queued.firstOrNull { it.optString("id") == p.optString("promptId") }
                ?: fail("Unknown queued prompt: ${p.optString("promptId")}")
            if (m == "queued_prompt.steer") {
                steer(running(thread, p.optString("turnId")), prompt.optString("text"), prompt.optJSONArray("attachments") ?: JSONArray())
            }
            thread.queued.remove(prompt)
            queueChanged(thread)
            JSONObject().put("queuedPrompts", JSONArray(thread.queued))
        }
        "review.start" -> {
            val parent = thread(p)
            val target = p.optJSONObject("target") ?: JSONObject().put("type", "uncommittedChanges")
            val review = newThread("Review: ${parent.title}", parent.cwd, parent.projectId, parent.settings)
            val patch = parent.patches.joinToString("") { it.second }
            val files = patch.lines().filter { it.startsWith("diff --git ") }.map { it.substringAfterLast(" b/") }.distinct()
            val stats = stats(patch)
            val label = listOf("type", "branch", "sha").map { target.optString(it) }.filter { it.isNotBlank() }.joinToString(" ")
            val text = "Review of $label in ${parent.title}: " +
                (if (files.isEmpty()) "the thread made no file changes. " else
                    "${files.size} file(s) changed (+${stats?.optInt("added")} -${stats?.optInt("removed")}): ${files.joinToString()}. ") +
                target.optString("instructions")
            startTurn(review, "Review ${target.optString("type")}", JSONArray(), text)
            event("review.started", review, JSONObject().put("reviewThreadId", review.id).put("parentThreadId", parent.id))
            JSONObject().put("reviewThreadId", review.id).put("thread", threadJson(review))
        }
        "approval.respond" -> {
            val approvalId = p.optString("approvalId")
            val decision = p.optString("decision").ifBlank { fail("Decision is required") }
            val (turn, command) = approvals.remove(approvalId) ?: fail("Unknown approval: $approvalId")
            turn.approval = null
            event("approval.resolved", turn.thread, turnParams(turn).put("approvalId", approvalId).put("decision", decision))
            if (isApprovalApproveDecision(decision) && !isApprovalDenyDecision(decision)) {
                if (isApprovalSessionDecision(decision)) turn.thread.sessionApproved = true
                runCommand(turn, command)
            } else {
                turn.steps.addFirst("text" to "Skipped `$command` ($decision). ")
                schedule(turn)
            }
            JSONObject().put("approvalId", approvalId).put("decision", decision)
        }
        "terminal.run" -> {
            val thread = thread(p)
            val command = p.optString("command").trim().ifBlank { fail("Command is required") }
            workers.execute {
                val result = exec(command, File(thread.cwd)) {}
                respond(JSONObject().put("threadId", thread.id).put("command", command).put("cwd", thread.cwd).put("output", result.output)
                    .put("exitCode", result.exitCode).put("timedOut", result.timedOut).put("truncated", result.truncated), null)
            }
            null
        }
        "settings.read" -> settingsJson(p.optString("threadId").ifBlank { null }?.let { thread(p) })
        "settings.update" -> {
            val settings = p.optJSONObject("settings") ?: fail("Settings are required")
            checkSettings(settings)
            val thread = p.optString("threadId").ifBlank { null }?.let { thread(p) }
            if (thread != null) thread.settings = settings else defaults = settings
            event("settings.updated", thread, JSONObject())
            settingsJson(thread)
        }
        "settings.reset" -> {
            val thread = p.optString("threadId").ifBlank { null }?.let { thread(p) }
            if (thread != null) thread.settings = null else defaults = defaultSettings()
            event("settings.updated", thread, JSONObject())
            settingsJson(thread)
        }
        "model.list" -> JSONObject().put("models", modelsJson())
        "account.read" -> accountJson()
        "account.login.start" -> {
            val loginId = id("login").also { pendingLogin = it }
            executor.schedule({
                if (pendingLogin == loginId) {
                    pendingLogin = null
                    loggedIn = true
                    emit("account.login.completed", JSONObject().put("loginId", loginId).put("success", true))
                    emit("account.updated", JSONObject())
                }
            }, loginDelayMillis(), TimeUnit.MILLISECONDS)
            JSONObject().put("loginId", loginId)
                .put("verificationUrl", "https://example.com/device").put("userCode", "STND-${loginId.substringAfter('-').padStart(4, '0')}")
        }
        "account.login.cancel" -> {
            val loginId = p.optString("loginId")
            if (loginId != pendingLogin) fail("Unknown login: $loginId")
            pendingLogin = null
            event("account.login.completed", null, JSONObject().put("loginId", loginId).put("success", false).put("error", "cancelled"))
            JSONObject().put("loginId", loginId)
        }
        "account.logout" -> {
            loggedIn = false
            event("account.updated", null, JSONObject())
            JSONObject()
        }
        "extensions.read" -> extensionsJson()
        "plugin.install", "plugin.uninstall" -> {
            val id = p.optString("pluginId")
            if (id !in plugins) fail("Unknown plugin: $id")
            plugins[id] = m == "plugin.install"
            event("extensions.updated", null, JSONObject().put("pluginId", id))
            extensionsJson()
        }
        "memory.reset" -> JSONObject().put("cleared", memories).also { memories = 0 }
        else -> fail("Unknown method: $m")
    }

    private fun startTurn(thread: Thr, prompt: String, items: JSONArray, replyText: String? = null): Turn {
        val turn = Turn(id("turn"), thread)
        thread.turn = turn
        thread.updatedAt = now()
        thread.inputTokens += words(prompt)
        thread.messages += message("user", displayText(prompt, items), turn.id)
        if (thread.title == NEW_TITLE && prompt.isNotBlank()) rename(thread, prompt.lineSequence().first().take(40))
        event("turn.started", thread, turnParams(turn))
        event("thread.status.changed", thread, turnParams(turn).put("status", "running"))
        event("turn.input.persisted", thread, turnParams(turn))
        event("reasoning.delta", thread, turnParams(turn).put("itemId", "${turn.id}-reasoning")
            .put("delta", "Reading the prompt and ${items.length()} attachment(s)."))
        val lines = prompt.lines().map { it.trim() }
        val text = replyText ?: ("Working in ${File(thread.cwd).name}. You wrote: ${lines.firstOrNull().orEmpty()}" +
            (if (items.length() > 0) ". Attachments: ${labels(items).joinToString()}" else "") + ". ")
        turn.steps += chunks(text)
        lines.forEach { line ->
            line.removePrefixOrNull("run:")?.trim()?.takeIf { it.isNotBlank() }?.let { turn.steps += "run" to it }
            line.removePrefixOrNull("image:")?.trim()?.takeIf { it.isNotBlank() }?.let { turn.steps += "image" to it }
        }
        schedule(turn)
        return turn
    }

    private fun steer(turn: Turn, prompt: String, items: JSONArray) {
        if (prompt.isBlank() && items.length() == 0) fail("Prompt is empty")
        turn.thread.messages += message("user", displayText(prompt, items), turn.id)
        turn.thread.inputTokens += words(prompt)
        turn.steps += chunks("Also noted: $prompt. ")
        event("turn.input.persisted", turn.thread, turnParams(turn))
    }

    private fun schedule(turn: Turn) {
        turn.future = executor.schedule({ advance(turn) }, stepMillis(), TimeUnit.MILLISECONDS)
    }

    // One step of a turn: a reply part, or an action that pauses the stream until it is done.
    private fun advance(turn: Turn) {
        if (turn.done || turn.approval != null) return
        val (kind, text) = turn.steps.removeFirstOrNull() ?: return finish(turn, "turn.completed")
        val thread = turn.thread
        when (kind) {
            "text" -> {
                turn.reply.append(text)
                thread.outputTokens += words(text)
                event("agent.message.delta", thread, turnParams(turn).put("itemId", turn.itemId).put("delta", text))
                schedule(turn)
            }
            "run" -> {
                flushReply(turn)
                if (thread.sessionApproved) return runCommand(turn, text)
                val approvalId = id("approval")
                turn.approval = approvalId
                approvals[approvalId] = turn to text
                event("approval.requested", thread, turnParams(turn).put("approvalId", approvalId).put("itemId", approvalId)
                    .put("kind", "commandExecution").put("command", text).put("cwd", thread.cwd)
                    .put("reason", "The prompt asked to run this command.")
                    .put("availableDecisions", JSONArray(listOf("accept", "acceptForSession", "decline"))))
            }
            "image" -> {
                flushReply(turn)
                val itemId = id("image")
                event("image.generation.started", thread, turnParams(turn).put("itemId", itemId).put("revisedPrompt", text))
                val file = File(imageDir, "$itemId.png")
                val image = BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB)
                for (x in 0 until 128) for (y in 0 until 128) image.setRGB(x, y, text.hashCode() xor (x * 2 shl 8) xor (y * 2))
                ImageIO.write(image, "png", file)
                event("image.generation.completed", thread, turnParams(turn).put("itemId", itemId).put("revisedPrompt", text).put("savedPath", file.path))
                thread.messages += activityMessage(itemId, turn, JSONObject().put("kind", "imageGeneration").put("title", "Image generation")
                    .put("detail", text).put("revisedPrompt", text).put("savedPath", file.path))
                schedule(turn)
            }
        }
    }

    private fun runCommand(turn: Turn, command: String) {
        val thread = turn.thread
        val itemId = id("cmd")
        val cwd = File(thread.cwd)
        event("tool.started", thread, turnParams(turn).put("itemId", itemId).put("kind", "commandExecution").put("command", command).put("cwd", thread.cwd))
        val before = snapshot(cwd)
        workers.execute {
            val result = exec(command, cwd) { chunk ->
                executor.execute {
                    if (!turn.done) event("tool.output.delta", thread, turnParams(turn).put("itemId", itemId).put("delta", chunk))
                }
            }
            executor.execute {
                if (turn.done) return@execute
                val status = if (result.exitCode == 0) "completed" else "failed"
                event("tool.completed", thread, turnParams(turn).put("itemId", itemId).put("kind", "commandExecution")
                    .put("command", command).put("cwd", thread.cwd).put("exitCode", result.exitCode))
                thread.messages += activityMessage(itemId, turn, JSONObject().put("kind", "commandExecution").put("title", "Command")
                    .put("detail", command).put("status", status).put("command", command).put("cwd", thread.cwd).put("output", result.output))
                recordChanges(turn, before, snapshot(cwd))
                turn.steps.addFirst("text" to "`$command` ${if (result.timedOut) "timed out" else "exited with code ${result.exitCode}"}. ")
                schedule(turn)
            }
        }
    }

    private fun recordChanges(turn: Turn, before: Map<String, String>, after: Map<String, String>) {
        val files = (before.keys + after.keys).filter { before[it] != after[it] }.sorted()
        if (files.isEmpty()) return
        val patch = files.joinToString("") { filePatch(it, before[it], after[it]) }
        val thread = turn.thread
        thread.patches += turn.id to patch
        val itemId = "diff-${id("files")}"
        event("file.change.patch.updated", thread, turnParams(turn).put("itemId", itemId).put("changes", JSONArray(files)).put("patch", patch))
        event("file.change.output.delta", thread, turnParams(turn).put("itemId", itemId).put("delta", "Changed ${files.joinToString()}\n"))
        thread.messages += activityMessage(itemId, turn, JSONObject().put("kind", "fileChange").put("title", "File change")
            .put("detail", files.joinToString()).put("patch", patch).put("files", JSONArray(files)))
        event("turn.diff.updated", thread, turnParams(turn).put("unified_diff", thread.patches.joinToString("") { it.second }))
    }

    private fun finish(turn: Turn, name: String) {
        if (turn.done) return
        turn.done = true
        turn.future?.cancel(false)
        turn.approval?.let { approvals.remove(it) }
        flushReply(turn)
        val thread = turn.thread
        thread.turn = null
        thread.updatedAt = now()
        event("thread.token_usage.updated", thread, JSONObject().put("tokenUsage", usage(thread)))
        event(name, thread, turnParams(turn))
        event("thread.status.changed", thread, JSONObject().put("status", "idle"))
        if (name == "turn.completed") {
            memories++
            usedPercent = (usedPercent + 1).coerceAtMost(100)
            event("account.rate_limits.updated", null, JSONObject().put("rateLimits", rateLimits()))
            thread.queued.removeFirstOrNull()?.let { next ->
                queueChanged(thread)
                startTurn(thread, next.optString("text"), next.optJSONArray("attachments") ?: JSONArray())
            }
        }
    }

    private fun flushReply(turn: Turn) {
        if (turn.reply.isBlank()) return
        turn.thread.messages += message("assistant", turn.reply.toString().trim(), turn.id, turn.itemId)
        turn.reply.setLength(0)
        turn.segment++
    }

    private fun exec(command: String, cwd: File, onOutput: (String) -> Unit): CmdResult {
        val process = ProcessBuilder("sh", "-c", command).directory(cwd).redirectErrorStream(true).start()
        process.outputStream.close()
        val output = StringBuilder()
        var truncated = false
        val reader = Thread {
            val buffer = CharArray(4096)
            process.inputStream.reader().use { input ->
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    val chunk = String(buffer, 0, count)
                    synchronized(output) { if (output.length < MAX_OUTPUT) output.append(chunk) else truncated = true }
                    onOutput(chunk)
                }
            }
        }.apply { isDaemon = true; start() }
        val finished = process.waitFor(commandTimeoutMillis(), TimeUnit.MILLISECONDS)
        if (!finished) {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }
        reader.join(2_000)
        return synchronized(output) { CmdResult(output.toString(), if (finished) process.exitValue() else null, !finished, truncated) }
    }

    // Text files of a folder (skipping hidden and build folders), to see what a command changed.
    private fun snapshot(dir: File): Map<String, String> =
        dir.walkTopDown().onEnter { it == dir || (!it.name.startsWith(".") && it.name !in SKIPPED_DIRS) }
            .filter { it.isFile && it.length() <= MAX_READ }.take(2_000)
            .map { it.relativeTo(dir).path to it.readBytes() }
            .filter { (_, bytes) -> bytes.none { it == 0.toByte() } }
            .associate { (path, bytes) -> path to String(bytes) }

    private fun filePatch(path: String, old: String?, new: String?): String {
        val a = old?.removeSuffix("\n")?.split("\n").orEmpty().takeIf { old.orEmpty().isNotEmpty() }.orEmpty()
        val b = new?.removeSuffix("\n")?.split("\n").orEmpty().takeIf { new.orEmpty().isNotEmpty() }.orEmpty()
        val lines = lineDiff(a, b)
        val out = StringBuilder("diff --git a/$path b/$path\n--- ${if (old == null) "/dev/null" else "a/$path"}\n+++ ${if (new == null) "/dev/null" else "b/$path"}\n")
        // Hunks keep three lines of context around each change.
        val keep = lines.indices.filter { k -> (maxOf(0, k - 3)..minOf(lines.lastIndex, k + 3)).any { lines[it][0] != ' ' } }
        var k = 0
        while (k < keep.size) {
            var end = k
            while (end + 1 < keep.size && keep[end + 1] == keep[end] + 1) end++
            val hunk = lines.subList(keep[k], keep[end] + 1)
            val oldStart = lines.subList(0, keep[k]).count { it[0] != '+' } + 1
            val newStart = lines.subList(0, keep[k]).count { it[0] != '-' } + 1
            out.append("@@ -$oldStart,${hunk.count { it[0] != '+' }} +$newStart,${hunk.count { it[0] != '-' }} @@\n")
            hunk.forEach { out.append(it).append('\n') }
            k = end + 1
        }
        return out.toString()
    }

    private fun lineDiff(a: List<String>, b: List<String>): List<String> {
        if (a.size.toLong() * b.size > 4_000_000L) return a.map { "-$it" } + b.map { "+$it" }
        val lcs = Array(a.size + 1) { IntArray(b.size + 1) }
        for (i in a.indices.reversed()) for (j in b.indices.reversed()) {
            lcs[i][j] = if (a[i] == b[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
        }
        val out = mutableListOf<String>()
        var i = 0
        var j = 0
        while (i < a.size || j < b.size) when {
            i < a.size && j < b.size && a[i] == b[j] -> out += " ${a[i++]}".also { j++ }
            i < a.size && (j == b.size || lcs[i + 1][j] >= lcs[i][j + 1]) -> out += "-${a[i++]}"
            else -> out += "+${b[j++]}"
        }
        return out
    }

    private fun event(name: String, thread: Thr?, params: JSONObject) {
        thread?.let { params.put("threadId", it.id).put("threadTitle", it.title) }
        buffered?.add(name to params) ?: emit(name, params)
    }

    private fun turnParams(turn: Turn) = JSONObject().put("turnId", turn.id)

    private fun addProjectNow(dir: File, name: String?): Project {
        val project = projects.getOrPut(dir.path) { Project(dir.path, name ?: dir.name, now()) }
        if (name != null) project.name = name
        event("project.created", null, JSONObject().put("projectId", project.path))
        return project
    }

    private fun newThread(title: String, cwd: String, projectId: String?, settings: JSONObject?): Thr =
        Thr(id("thread"), title, cwd, projectId, settings).also {
            threads[it.id] = it
            event("thread.created", it, JSONObject())
        }

    private fun rename(thread: Thr, title: String) {
        thread.title = title
        thread.updatedAt = now()
        event("thread.name.updated", thread, JSONObject().put("threadName", title))
    }

    private fun queueChanged(thread: Thr) =
        event("thread.queued_followups.updated", thread, JSONObject().put("queuedPrompts", JSONArray(thread.queued)))

    private fun project(p: JSONObject) = p.optString("projectId").let { projects[it] ?: fail("Unknown project: $it") }

    private fun thread(p: JSONObject) = p.optString("threadId").let { threads[it] ?: fail("Unknown thread: $it") }

    private fun idle(thread: Thr) = thread.also { if (it.turn != null) fail("Thread is running a turn") }

    private fun running(thread: Thr, turnId: String) =
        thread.turn?.takeIf { turnId.isBlank() || it.id == turnId } ?: fail("No running turn $turnId in ${thread.id}")

    private fun inside(project: Project, path: String): File {
        val base = File(project.path)
        val file = when {
            path.isBlank() || path == project.path -> base
            File(path).isAbsolute -> File(path)
            else -> File(base, path)
        }.canonicalFile
        if (file != base && !file.path.startsWith(base.path + File.separator)) fail("Path is outside the project: $path")
        return file
    }

    private fun page(thread: Thr, end: Int = thread.messages.size, limit: Int = pageSize()): JSONObject {
        val stop = end.coerceIn(0, thread.messages.size)
        val start = (stop - limit.coerceAtLeast(1)).coerceAtLeast(0)
        return JSONObject().put("messages", JSONArray(thread.messages.subList(start, stop)))
            .put("olderCursor", if (start > 0) start.toString() else null)
    }

    private fun message(role: String, text: String, turnId: String, id: String = id("msg")) =
        JSONObject().put("id", id).put("role", role).put("text", text).put("turnId", turnId)

    private fun activityMessage(id: String, turn: Turn, activity: JSONObject) =
        message("tool", activity.optString("detail"), turn.id, id).put("activity", activity.put("id", id).put("status", activity.optString("status", "completed")))

    private fun projectJson(project: Project) = JSONObject().put("id", project.path).put("name", project.name).put("path", project.path)
        .put("trustLevel", "trusted").put("updatedAt", project.updatedAt)
        .put("threadCount", threads.values.count { it.projectId == project.path && !it.archived })
        .put("runningCount", threads.values.count { it.projectId == project.path && it.turn != null })

    private fun threadsJson(archived: Boolean) =
        JSONArray(threads.values.filter { it.archived == archived }.sortedByDescending { it.updatedAt }.map(::threadJson))

    private fun threadJson(thread: Thr): JSONObject {
        val settings = thread.settings ?: defaults
        return JSONObject().put("id", thread.id).put("title", thread.title).put("cwd", thread.cwd).put("projectId", thread.projectId)
            .put("status", if (thread.turn != null) "running" else "idle").put("activeTurnId", thread.turn?.id)
            .put("createdAt", thread.createdAt).put("updatedAt", thread.updatedAt).put("archived", thread.archived)
            .put("model", settings.optString("model").ifBlank { null }).put("reasoningEffort", settings.optString("reasoningEffort").ifBlank { null })
            .put("goal", thread.goal).put("tokenUsage", usage(thread)).put("diffStats", stats(thread.patches.joinToString("") { it.second }))
    }

    private fun usage(thread: Thr) = JSONObject().put("inputTokens", thread.inputTokens).put("outputTokens", thread.outputTokens)
        .put("totalTokens", thread.inputTokens + thread.outputTokens)

    private fun stats(patch: String): JSONObject? {
        val lines = patch.lines().filterNot { it.startsWith("+++") || it.startsWith("---") }
        return if (patch.isBlank()) null else
            JSONObject().put("added", lines.count { it.startsWith("+") }).put("removed", lines.count { it.startsWith("-") })
    }

    private fun settingsJson(thread: Thr?) = JSONObject().put("settings", thread?.settings ?: defaults).put("models", modelsJson())
        .put("collaborationModes", JSONArray().put(JSONObject().put("name", "Default").put("mode", "default"))
            .put(JSONObject().put("name", "Plan").put("mode", "plan").put("reasoningEffort", "high")))
        .put("profiles", JSONArray().put(JSONObject().put("id", "quick").put("name", "Quick")
            .put("settings", JSONObject().put("model", "desktop-small").put("reasoningEffort", "low"))))

    private fun checkSettings(settings: JSONObject) {
        val model = settings.optString("model")
        if (model.isNotBlank() && model !in MODEL_IDS) fail("Unknown model: $model")
    }

    private fun accountJson() = JSONObject().put("requiresOpenaiAuth", true)
        .put("account", if (loggedIn) JSONObject().put("type", "deviceLogin").put("email", "developer@example.com").put("planType", "plus") else null)
        .put("rateLimits", rateLimits()).put("rateLimitsByLimitId", JSONObject().put("desktop", rateLimits()))

    private fun rateLimits() = JSONObject().put("limitId", "desktop").put("limitName", "Desktop usage")
        .put("primary", JSONObject().put("usedPercent", usedPercent).put("windowDurationMins", 300).put("resetsAt", now() + 3_600))

    private fun extensionsJson() = JSONObject()
        .put("skills", JSONArray().put(JSONObject().put("id", "review-notes").put("name", "review-notes")
            .put("description", "Writes review notes for a diff").put("scope", "user").put("enabled", true)))
        .put("plugins", JSONArray(plugins.map { (id, installed) ->
            JSONObject().put("id", id).put("name", id).put("displayName", id.replace('-', ' ').replaceFirstChar { it.uppercase() })
                .put("description", "Stand-in plugin $id").put("installed", installed).put("enabled", installed)
                .put("status", if (installed) "Connected" else "Not Connected")
        }))
        .put("mcpServers", JSONArray().put(JSONObject().put("name", "files").put("authStatus", "unsupported").put("toolCount", 2)))

    private fun id(prefix: String) = "$prefix-${++counter}"

    private companion object {
        const val NEW_TITLE = "New thread"
        const val MAX_READ = 200_000
        const val MAX_OUTPUT = 64_000
        val SKIPPED_DIRS = setOf("target", "build", "node_modules")
        val MODEL_IDS = listOf("desktop-large", "desktop-small")
        fun modelsJson() = JSONArray(MODEL_IDS.mapIndexed { index, id ->
            JSONObject().put("id", id).put("displayName", id.replace('-', ' ')).put("description", "Stand-in model")
                .put("defaultReasoningEffort", "medium").put("supportedReasoningEfforts", JSONArray(listOf("low", "medium", "high")))
                .put("isDefault", index == 0)
        })
        fun defaultSettings() = JSONObject().put("model", "desktop-large").put("reasoningEffort", "medium")
            .put("approvalPolicy", "on-request").put("sandboxMode", "workspace-write").put("collaborationMode", "default")
        fun now() = System.currentTimeMillis() / 1_000
        fun fail(message: String): Nothing = throw IllegalArgumentException(message)
        fun words(text: String) = text.split(Regex("\\s+")).count { it.isNotBlank() }
        fun chunks(text: String) = text.trim().split(" ").chunked(4).map { "text" to it.joinToString(" ") + " " }
        fun labels(items: JSONArray) = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.map { item ->
            listOf("name", "fileName", "path", "url").firstNotNullOfOrNull { item.optString(it).ifBlank { null } } ?: item.optString("type")
        }
        fun displayText(prompt: String, items: JSONArray) =
            (listOf(prompt).filter { it.isNotBlank() } + (0 until items.length()).map { "[${items.optJSONObject(it)?.optString("type")}: ${labels(items)[it]}]" })
                .joinToString("\n")
        fun String.removePrefixOrNull(prefix: String) = if (startsWith(prefix)) removePrefix(prefix) else null
    }
}

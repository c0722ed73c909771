/*
 * Builds the content of the thread settings drawer: a modal sheet that hosts
 * ThreadSettingsDrawerContent and gives it one callback per drawer action. The class is called as
 * a composable function with a composer and a change mask. Inside the sheet, each callback is
 * remembered in its own replace group, so the lambda is rebuilt only when something it depends on
 * changes: the drawer scope, the drawer state, the UI state, or a callback passed in by the
 * caller. Most callbacks first launch a close of the drawer on drawerScope. In the same click they
 * then set a MutableState flag or thread held by the caller. The remember groups must run in the
 * same order on every composition.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor fields are the caller's values that this content reads: the UI state, the scope
 * and DrawerState used to close the drawer, three callbacks, and eight MutableState holders. The
 * action lambdas write to these holders to open dialogs or to mark a thread for compaction or
 * rollback. Implementing Function2<Composer, Int, Unit> lets an instance be passed and called
 * wherever composable content of that shape is expected.
 */
internal class ModalDrawerSheetContent(
    private val state: UiState,
    private val drawerScope: CoroutineScope,
    private val threadSettingsDrawerState: DrawerState,
    private val onUpdateSettings: (ThreadSettings) -> Unit,
    private val onForkThread: () -> Unit,
    private val onOpenProjectFiles: (String) -> Unit,
    private val showSettingsDelegate: MutableState<Boolean>,
    private val newThreadWorkspaceIdDelegate: MutableState<String?>,
    private val showNewThreadDelegate: MutableState<Boolean>,
    private val showGoalEditorDelegate: MutableState<Boolean>,
    private val showReviewDialogDelegate: MutableState<Boolean>,
    private val compactingThreadDelegate: MutableState<ThreadSummary?>,
    private val rollingBackThreadDelegate: MutableState<ThreadSummary?>,
    private val showFilesDialogDelegate: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // Attaches a tooling string to the current composer group. It does not change what is
        // drawn, so keep it as is.
        sourceInformation(
            `$composer`,
            "C1458@60678L4,1459@60741L11,1461@60864L2594,1457@60601L2857:MainActivity.kt#2klum6"
        )
        // The body is skipped only when the low two bits of `$changed` equal 2 and the composer
        // reports skipping. For example, `$changed` = 6 gives 6 and 3 = 2, so a skipping composer
        // jumps to the group end. `$changed` = 0 gives 0, so the body always runs.
        if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
            // Trace events are emitted only while a trace is recording. This start is paired with
            // the traceEventEnd after the sheet has been drawn.
            if (isTraceInProgress()) {
                traceEventStart(
                    164508535,
                    `$changed`,
                    -1,
                    "com.openai.codexremote.RemoteHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1457)"
                )
            }
            // The sheet takes 92% of the available width, so 400 dp of room gives 368 dp. It is
            // held as a composable lambda so that it can be invoked directly with this composer
            // below.
            val sheet: @Composable () -> Unit = { ModalDrawerSheet(
                Modifier.fillMaxWidth(0.92f),
                drawerContainerColor = Pane,
                drawerContentColor = TextPrimary,
            ) {
                    // The sheet content uses its own composer reference and a change mask fixed at
                    // 0.
                    val `$composer` = currentComposer
                    val `$changed` = 0
                    sourceInformation(
                        `$composer`,
                        "C1464@61038L60,1466@61242L208,1470@61506L19,1471@61580L210,1475@61847L203,1479@62108L212,1483@62380L295,1487@62736L296,1491@63088L298,1462@60902L2522:MainActivity.kt#2klum6"
                    )
                    // With `$changed` fixed at 0, `0 and 0x11` is 0, never 16. This body therefore
                    // runs on every pass, and the skip branch is not reached.
                    if (`$changed` and 0x11 != 16 || !`$composer`.skipping) {
                        if (isTraceInProgress()) {
                            traceEventStart(
    -388563885, `$changed`, -1, "com.openai.codexremote.RemoteHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1462)"
                            )
                        }
                        // Every drawer action closes the settings drawer before doing its own work.
                        `$composer`.startReplaceGroup(-1331805164)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        // `or`, unlike `||`, evaluates both comparisons every time, so the
                        // composer makes the same sequence of checks on each pass. The close
                        // lambda is rebuilt when either the scope instance or the drawer state
                        // changes; otherwise the stored lambda is reused.
                        val closeDrawerInvalid: Boolean = `$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)
                        var rememberedCloseDrawer: Any? = `$composer`.rememberedValue()
                        // Composer.Empty marks a slot that has never been written, so the first
                        // composition always creates and stores the lambda.
                        if (closeDrawerInvalid || rememberedCloseDrawer == Composer.Empty) {
                            // launch returns without waiting, so the drawer closes asynchronously
                            // in drawerScope while the click handler finishes.
                            rememberedCloseDrawer = { ->
                                drawerScope.launch { closeThreadSettingsDrawer(threadSettingsDrawerState) }
                                Unit
                            }
                            `$composer`.updateRememberedValue(rememberedCloseDrawer)
                        }
                        val closeDrawer: Function0<Unit> = rememberedCloseDrawer as Function0<Unit>
                        // Each startReplaceGroup is closed here before the next group opens. This
                        // keeps every remembered lambda in its own group, in a fixed order.
                        `$composer`.endReplaceGroup()
                        // The settings callback is passed through unchanged and has no remember
                        // group of its own.
                        val updateSettings: (ThreadSettings) -> Unit = onUpdateSettings
                        `$composer`.startReplaceGroup(-1331798488)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        val openSettingsInvalid: Boolean = `$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)
                        var rememberedOpenSettings: Any? = `$composer`.rememberedValue()
                        if (openSettingsInvalid || rememberedOpenSettings == Composer.Empty) {
                            // The settings flag is set without waiting for the launched close to
                            // finish.
                            rememberedOpenSettings = { ->
                                drawerScope.launch { closeThreadSettingsDrawerForSettings(threadSettingsDrawerState) }
                                showSettingsDelegate.value = true
                                Unit
                            }
                            `$composer`.updateRememberedValue(rememberedOpenSettings)
                        }
                        val openSettings: Function0<Unit> = rememberedOpenSettings as Function0<Unit>
                        `$composer`.endReplaceGroup()
                        `$composer`.startReplaceGroup(-1331790229)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        // Only the state instance keys this lambda. It launches no drawer close
                        // itself and leaves the workspace id and new-thread flag to openNewThread.
                        val newThreadInvalid: Boolean = `$composer`.changedInstance(state)
                        var rememberedNewThread: Any? = `$composer`.rememberedValue()
                        if (newThreadInvalid || rememberedNewThread == Composer.Empty) {
                            rememberedNewThread = { ->
                                openNewThread(state, newThreadWorkspaceIdDelegate, showNewThreadDelegate)
                                Unit
                            }
                            `$composer`.updateRememberedValue(rememberedNewThread)
                        }
                        val newThread: Function0<Unit> = rememberedNewThread as Function0<Unit>
                        `$composer`.endReplaceGroup()
                        `$composer`.startReplaceGroup(-1331787670)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        val openGoalEditorInvalid: Boolean = `$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)
                        var rememberedOpenGoalEditor: Any? = `$composer`.rememberedValue()
                        if (openGoalEditorInvalid || rememberedOpenGoalEditor == Composer.Empty) {
                            // The goal editor follows the same pattern as settings: it schedules
                            // its own close variant, then raises the editor flag at once.
                            rememberedOpenGoalEditor = { ->
                                drawerScope.launch { closeThreadSettingsDrawerForGoalEditor(threadSettingsDrawerState) }
                                showGoalEditorDelegate.value = true
                                Unit
                            }
                            `$composer`.updateRememberedValue(rememberedOpenGoalEditor)
                        }
                        val openGoalEditor: Function0<Unit> = rememberedOpenGoalEditor as Function0<Unit>
                        `$composer`.endReplaceGroup()
                        `$composer`.startReplaceGroup(-1331779133)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        // Fork is also keyed on onForkThread, so a new callback from the caller
                        // replaces the stored lambda. Without that key, the old callback would
                        // keep being called.
                        val forkInvalid: Boolean = ((`$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)) or `$composer`.changed(onForkThread))
                        var rememberedFork: Any? = `$composer`.rememberedValue()
                        if (forkInvalid || rememberedFork == Composer.Empty) {
                            rememberedFork = { ->
                                drawerScope.launch { closeThreadSettingsDrawerForFork(threadSettingsDrawerState) }
                                onForkThread()
                                Unit
                            }
                            `$composer`.updateRememberedValue(rememberedFork)
                        }
                        val fork: Function0<Unit> = rememberedFork as Function0<Unit>
                        `$composer`.endReplaceGroup()
                        `$composer`.startReplaceGroup(-1331770772)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        val openReviewInvalid: Boolean = `$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)
                        var rememberedOpenReview: Any? = `$composer`.rememberedValue()
                        if (openReviewInvalid || rememberedOpenReview == Composer.Empty) {
                            // Same pattern for review: it closes through the review-specific
                            // helper, then sets the review dialog flag.
                            rememberedOpenReview = { ->
                                drawerScope.launch { closeThreadSettingsDrawerForReview(threadSettingsDrawerState) }
                                showReviewDialogDelegate.value = true
                                Unit
                            }
                            `$composer`.updateRememberedValue(rememberedOpenReview)
                        }
                        val openReview: Function0<Unit> = rememberedOpenReview as Function0<Unit>
                        `$composer`.endReplaceGroup()
                        `$composer`.startReplaceGroup(-1331761985)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        // State is part of the key because the lambda reads state.threads and
                        // state.selectedThreadId from the instance it captured when it was
                        // created.
                        val compactInvalid: Boolean = (`$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)) or `$composer`.changedInstance(state)
                        var rememberedCompact: Any? = `$composer`.rememberedValue()
                        if (compactInvalid || rememberedCompact == Composer.Empty) {
                            rememberedCompact = { ->
                                drawerScope.launch { closeThreadSettingsDrawerForCompact(threadSettingsDrawerState) }
                                state.threads.firstOrNull { it.id == state.selectedThreadId }?.let { selectedThread: ThreadSummary ->
                                    compactingThreadDelegate.value = selectedThread
                                }
                                Unit
                            }
                            `$composer`.updateRememberedValue(rememberedCompact)
                        }
                        val compact: Function0<Unit> = rememberedCompact as Function0<Unit>
                        `$composer`.endReplaceGroup()
                        `$composer`.startReplaceGroup(-1331750592)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        val rollBackInvalid: Boolean = (`$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)) or `$composer`.changedInstance(state)
                        var rememberedRollBack: Any? = `$composer`.rememberedValue()
                        if (rollBackInvalid || rememberedRollBack == Composer.Empty) {
                            rememberedRollBack = { ->
                                drawerScope.launch { closeThreadSettingsDrawerForRollBack(threadSettingsDrawerState) }
                                state.threads.firstOrNull { it.id == state.selectedThreadId }?.let { selectedThread: ThreadSummary ->
                                    rollingBackThreadDelegate.value = selectedThread
                                }
                                Unit
                            }
                            `$composer`.updateRememberedValue(rememberedRollBack)
                        }
                        val rollBack: Function0<Unit> = rememberedRollBack as Function0<Unit>
                        `$composer`.endReplaceGroup()
                        `$composer`.startReplaceGroup(-1331739326)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        // The key includes onOpenProjectFiles, so the stored lambda never calls a
                        // stale project-files callback.
                        val openFilesInvalid: Boolean = (`$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)) or `$composer`.changed(onOpenProjectFiles)
                        var rememberedOpenFiles: Any? = `$composer`.rememberedValue()
                        if (openFilesInvalid || rememberedOpenFiles == Composer.Empty) {
                            // The project id comes from the drawer content. onOpenProjectFiles
                            // receives it before showFilesDialogDelegate turns true, so the caller
                            // has the id by the time the files dialog flag is raised.
                            rememberedOpenFiles = { projectId: String ->
                                drawerScope.launch { closeThreadSettingsDrawerForFiles(threadSettingsDrawerState) }
                                onOpenProjectFiles(projectId)
                                showFilesDialogDelegate.value = true
                                Unit
                            }
                            `$composer`.updateRememberedValue(rememberedOpenFiles)
                        }
                        // This is the only one-argument callback; the cast must match the String
                        // parameter it was created with.
                        val openFiles: Function1<String, Unit> = rememberedOpenFiles as Function1<String, Unit>
                        `$composer`.endReplaceGroup()
                        // The arguments are positional, so their order must match the parameter
                        // order of ThreadSettingsDrawerContent. Swapping two zero-argument
                        // callbacks would still compile but wire the wrong actions.
                        ThreadSettingsDrawerContent(
                            state,
                            closeDrawer,
                            updateSettings,
                            openSettings,
                            newThread,
                            openGoalEditor,
                            fork,
                            openReview,
                            compact,
                            rollBack,
                            openFiles,
                        )
                        // Closes the trace event opened for the sheet content, only when one was
                        // started.
                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    } else {
                        `$composer`.skipToGroupEnd()
                    }
                } }
            // The composable lambda is called through its (Composer, Int) form with this composer
            // and a mask of 0.
            @Suppress("UNCHECKED_CAST")
            (sheet as (Composer, Int) -> Unit)(`$composer`, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping leaves the sheet from the previous composition in place.
            `$composer`.skipToGroupEnd()
        }
    }
}

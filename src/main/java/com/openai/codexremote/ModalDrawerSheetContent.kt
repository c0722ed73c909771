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
 * This is the content of the thread settings drawer: a sheet wrapping ThreadSettingsDrawerContent.
 * Most actions close threadSettingsDrawerState and then set one of the passed-in MutableState
 * values or call a passed-in callback.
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
        sourceInformation(
            `$composer`,
            "C1458@60678L4,1459@60741L11,1461@60864L2594,1457@60601L2857:MainActivity.kt#2klum6"
        )
        // The body is skipped only when the low two bits of $changed equal 2 and the composer
        // allows skipping. Otherwise the sheet is emitted again.
        if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    164508535,
                    `$changed`,
                    -1,
                    "com.openai.codexremote.RemoteHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1457)"
                )
            }
            // The sheet takes 92% of the available width. On a 400 dp wide window it is about 368
            // dp, leaving 32 dp not covered by the sheet.
            val sheet: @Composable () -> Unit = { ModalDrawerSheet(
                Modifier.fillMaxWidth(0.92f),
                drawerContainerColor = pane,
                drawerContentColor = textPrimary,
            ) {
                    val `$composer` = currentComposer
                    val `$changed` = 0
                    sourceInformation(
                        `$composer`,
                        "C1464@61038L60,1466@61242L208,1470@61506L19,1471@61580L210,1475@61847L203,1479@62108L212,1483@62380L295,1487@62736L296,1491@63088L298,1462@60902L2522:MainActivity.kt#2klum6"
                    )
                    // The sheet content follows the same skip rule, here testing the 0x11 mask
                    // against 16.
                    if (`$changed` and 0x11 != 16 || !`$composer`.skipping) {
                        if (isTraceInProgress()) {
                            traceEventStart(
    -388563885, `$changed`, -1, "com.openai.codexremote.RemoteHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1462)"
                            )
                        }
                        val uiState8: UiState = state
                        // Every drawer action closes the settings drawer before doing its own work.
                        `$composer`.startReplaceGroup(-1331805164)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        val invalid11: Boolean = `$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)
                        val it11: CoroutineScope = drawerScope
                        val it12: DrawerState = threadSettingsDrawerState
                        val it1 = `$composer`
                        var value11: Any? = it1.rememberedValue()
                        // The lambda is built once and reused across recompositions. It is rebuilt
                        // only when the scope instance or the drawer state changes, or on the
                        // first pass when nothing is stored yet.
                        if (invalid11 || value11 == Composer.Empty) {
                            value11 = ({ ->
                                it11.launch { closeThreadSettingsDrawer1(it12) }
                                Unit
                            } as Function0<Unit>)
                            it1.updateRememberedValue(value11)
                        }
                        val closeDrawer: Function0<Unit> = value11 as Function0<Unit>
                        `$composer`.endReplaceGroup()
                        // Settings updates are passed straight through without a close, so
                        // changing a setting leaves the drawer open.
                        val updateSettings: (ThreadSettings) -> Unit = onUpdateSettings
                        `$composer`.startReplaceGroup(-1331798488)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        val invalid12: Boolean = `$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)
                        val it13: CoroutineScope = drawerScope
                        val it14: DrawerState = threadSettingsDrawerState
                        val it2 = `$composer`
                        var value13: Any? = it2.rememberedValue()
                        if (invalid12 || value13 == Composer.Empty) {
                            value13 = ({ ->
                                it13.launch { closeThreadSettingsDrawer2(it14) }
                                // launch only schedules the close and returns at once, so this
                                // flag is set while the drawer may still be closing. Opening
                                // settings never waits for the close to finish, and the same holds
                                // for every action that sets a flag after launching the close.
                                showSettingsDelegate.value = true
                                Unit
                            } as Function0<Unit>)
                            it2.updateRememberedValue(value13)
                        }
                        val openSettings: Function0<Unit> = value13 as Function0<Unit>
                        `$composer`.endReplaceGroup()
                        `$composer`.startReplaceGroup(-1331790229)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        val invalid13: Boolean = `$composer`.changedInstance(state)
                        val value15: UiState = state
                        val it3 = `$composer`
                        var value16: Any? = it3.rememberedValue()
                        if (invalid13 || value16 == Composer.Empty) {
                            // This lambda does not launch a drawer close itself. Its only key is
                            // state, so a change of scope or drawer state does not rebuild it.
                            value16 = ({ ->
                                openNewThread(value15, newThreadWorkspaceIdDelegate, showNewThreadDelegate)
                                Unit
                            } as Function0<Unit>)
                            it3.updateRememberedValue(value16)
                        }
                        val newThread: Function0<Unit> = value16 as Function0<Unit>
                        `$composer`.endReplaceGroup()
                        `$composer`.startReplaceGroup(-1331787670)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        val invalid14: Boolean = `$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)
                        val it15: CoroutineScope = drawerScope
                        val it16: DrawerState = threadSettingsDrawerState
                        val it4 = `$composer`
                        var value18: Any? = it4.rememberedValue()
                        if (invalid14 || value18 == Composer.Empty) {
                            value18 = ({ ->
                                it15.launch { closeThreadSettingsDrawer4(it16) }
                                showGoalEditorDelegate.value = true
                                Unit
                            } as Function0<Unit>)
                            it4.updateRememberedValue(value18)
                        }
                        val openGoalEditor: Function0<Unit> = value18 as Function0<Unit>
                        `$composer`.endReplaceGroup()
                        `$composer`.startReplaceGroup(-1331779133)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        // onForkThread is a key because the lambda calls the captured instance. A
                        // new callback from the caller replaces the cached lambda, so a stale
                        // reference is never called.
                        val invalid15: Boolean = ((`$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)) or `$composer`.changed(onForkThread))
                        val it17: CoroutineScope = drawerScope
                        val it18: () -> Unit = onForkThread
                        val it19: DrawerState = threadSettingsDrawerState
                        val it5 = `$composer`
                        var value20: Any? = it5.rememberedValue()
                        if (invalid15 || value20 == Composer.Empty) {
                            value20 = ({ ->
                                it17.launch { closeThreadSettingsDrawer5(it19) }
                                it18()
                                Unit
                            } as Function0<Unit>)
                            it5.updateRememberedValue(value20)
                        }
                        val fork: Function0<Unit> = value20 as Function0<Unit>
                        `$composer`.endReplaceGroup()
                        `$composer`.startReplaceGroup(-1331770772)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        val invalid16: Boolean = `$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)
                        val it20: CoroutineScope = drawerScope
                        val it21: DrawerState = threadSettingsDrawerState
                        val it6 = `$composer`
                        var value22: Any? = it6.rememberedValue()
                        if (invalid16 || value22 == Composer.Empty) {
                            value22 = ({ ->
                                it20.launch { closeThreadSettingsDrawer6(it21) }
                                showReviewDialogDelegate.value = true
                                Unit
                            } as Function0<Unit>)
                            it6.updateRememberedValue(value22)
                        }
                        val openReview: Function0<Unit> = value22 as Function0<Unit>
                        `$composer`.endReplaceGroup()
                        `$composer`.startReplaceGroup(-1331761985)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        // state is a key so the cached lambda is rebuilt whenever a new UiState
                        // instance arrives. Without it, compacting would target the thread that
                        // was selected when the lambda was first built.
                        val invalid17: Boolean = (`$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)) or `$composer`.changedInstance(state)
                        val it22: CoroutineScope = drawerScope
                        val it23: DrawerState = threadSettingsDrawerState
                        val value24: UiState = state
                        val it7 = `$composer`
                        var value25: Any? = it7.rememberedValue()
                        if (invalid17 || value25 == Composer.Empty) {
                            value25 = ({ ->
                                it22.launch { closeThreadSettingsDrawer7(it23) }
                                // If no thread has the selected id, including when
                                // selectedThreadId is null, nothing is stored and only the drawer
                                // closes. The lookup reads the state captured when this lambda was
                                // cached.
                                value24.threads.firstOrNull { it.id == value24.selectedThreadId }?.let { selectedThread: ThreadSummary ->
                                    compactingThreadDelegate.value = selectedThread
                                }
                                Unit
                            } as Function0<Unit>)
                            it7.updateRememberedValue(value25)
                        }
                        val compact: Function0<Unit> = value25 as Function0<Unit>
                        `$composer`.endReplaceGroup()
                        `$composer`.startReplaceGroup(-1331750592)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        val invalid18: Boolean = (`$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)) or `$composer`.changedInstance(state)
                        val it24: CoroutineScope = drawerScope
                        val it25: DrawerState = threadSettingsDrawerState
                        val value27: UiState = state
                        val it8 = `$composer`
                        var value28: Any? = it8.rememberedValue()
                        if (invalid18 || value28 == Composer.Empty) {
                            value28 = ({ ->
                                it24.launch { closeThreadSettingsDrawer8(it25) }
                                // This uses the same lookup as compact. A missing or unmatched
                                // selection leaves rollingBackThreadDelegate untouched, but the
                                // drawer still closes.
                                value27.threads.firstOrNull { it.id == value27.selectedThreadId }?.let { selectedThread: ThreadSummary ->
                                    rollingBackThreadDelegate.value = selectedThread
                                }
                                Unit
                            } as Function0<Unit>)
                            it8.updateRememberedValue(value28)
                        }
                        val rollBack: Function0<Unit> = value28 as Function0<Unit>
                        `$composer`.endReplaceGroup()
                        `$composer`.startReplaceGroup(-1331739326)
                        sourceInformation(`$composer`, "CC(remember):MainActivity.kt#9igjgp")
                        val invalid19: Boolean = (`$composer`.changedInstance(drawerScope) or
    `$composer`.changed(threadSettingsDrawerState)) or `$composer`.changed(onOpenProjectFiles)
                        val it26: CoroutineScope = drawerScope
                        val it27: (String) -> Unit = onOpenProjectFiles
                        val it28: DrawerState = threadSettingsDrawerState
                        val it9 = `$composer`
                        var value30: Any? = it9.rememberedValue()
                        if (invalid19 || value30 == Composer.Empty) {
                            value30 = ({ projectId: String ->
                                it26.launch { closeThreadSettingsDrawer9(it28) }
                                // The close is scheduled first, then the project id is handed to
                                // the callback, and only then is the files dialog flag set. The
                                // callback therefore runs before the dialog is asked to show.
                                it27(projectId)
                                showFilesDialogDelegate.value = true
                                Unit
                            } as Function1<String, Unit>)
                            it9.updateRememberedValue(value30)
                        }
                        val openFiles: Function1<String, Unit> = value30 as Function1<String, Unit>
                        `$composer`.endReplaceGroup()
                        ThreadSettingsDrawerContent(
                            uiState8,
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
                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    } else {
                        `$composer`.skipToGroupEnd()
                    }
                } }
            @Suppress("UNCHECKED_CAST")
            (sheet as (Composer, Int) -> Unit)(`$composer`, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the previously emitted sheet is kept unchanged and none of the cached
            // lambdas are touched.
            `$composer`.skipToGroupEnd()
        }
    }
}

/*
 * Emits an "Actions" label and then MobileThreadActions for one thread inside a lazy list. It
 * passes along the thread, the streaming flag from UiState and the six action callbacks without
 * handling any of them itself.
 */
package com.openai.codexremote

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.UiComposable

internal class ThreadActionsItem(
    private val thread: ThreadSummary,
    private val state: UiState,
    private val onEditGoal: () -> Unit,
    private val onForkThread: () -> Unit,
    private val onStartReview: () -> Unit,
    private val onCompactThread: () -> Unit,
    private val onRollbackThread: () -> Unit,
    private val onOpenFiles: (String) -> Unit
) {

    @Composable @UiComposable  operator fun LazyItemScope.invoke() {
        SettingLabel("Actions")
        MobileThreadActions(thread, state.isStreaming, onEditGoal, onForkThread, onStartReview, onCompactThread, onRollbackThread, onOpenFiles)
    }
}

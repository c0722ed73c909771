/*
 * Refreshes a thread once per entry in delaysMillis, waiting that long first, so [0, 500]
 * refreshes at once and again 500 ms later; any failure ends the loop and stores its message as
 * the error.
 */
package com.openai.codexremote

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun CodexRemoteViewModel.refreshSelectedThreadFromEvent(
    delaysMillis: List<Long>,
    threadId: String,
) {
    try {
        for (delayMillis in delaysMillis) {
            if (delayMillis > 0) {
                delay(delayMillis)
            }
            // Checked after each wait, so a refresh is skipped while another thread is selected.
            if (_state.value.selectedThreadId == threadId) {
                refreshThread(threadId)
            }
        }
    } catch (error: Throwable) {
        _state.update { current -> current.copy(error = error.message) }
    }
}

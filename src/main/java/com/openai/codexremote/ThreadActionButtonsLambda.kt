package com.openai.codexremote

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Five Function0 callbacks sit side by side, so their order must match threadActionButtonsLambda
 * exactly.
 */
class ThreadActionButtonsLambda(
    val summary: ThreadSummary,
    val isStreaming: Boolean,
    val onEditGoal: Function0<*>,
    val onForkThread: Function0<*>,
    val onStartReview: Function0<*>,
    val onCompactThread: Function0<*>,
    val onRollbackThread: Function0<*>,
    val onOpenFiles: Function1<*, *>,
    val mask1: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The casts throw on null or a mismatched type.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return threadActionButtonsLambda(
            summary,
            isStreaming,
            onEditGoal,
            onForkThread,
            onStartReview,
            onCompactThread,
            onRollbackThread,
            onOpenFiles,
            mask1,
            composer as Composer,
            changed as Int,
        )
    }
}

/**
 * Composes ThreadActionButtons with the captured values. mask1 is the change mask of the call that
 * was captured; the composer tracks changes itself, so it is not passed on.
 */
@Suppress("UNCHECKED_CAST")
fun threadActionButtonsLambda(
    summary: ThreadSummary,
    isStreaming: Boolean,
    onEditGoal: Function0<*>,
    onForkThread: Function0<*>,
    onStartReview: Function0<*>,
    onCompactThread: Function0<*>,
    onRollbackThread: Function0<*>,
    onOpenFiles: Function1<*, *>,
    mask1: Int,
    composer: Composer,
    changed: Int,
) {
    val content: @Composable () -> Unit = {
        ThreadActionButtons(
            summary,
            isStreaming,
            onEditGoal as () -> Unit,
            onForkThread as () -> Unit,
            onStartReview as () -> Unit,
            onCompactThread as () -> Unit,
            onRollbackThread as () -> Unit,
            onOpenFiles as (String) -> Unit,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

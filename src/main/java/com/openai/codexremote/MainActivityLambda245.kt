package com.openai.codexremote

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Five Function0 callbacks sit side by side, so their order must match mainActivityLambda245
 * exactly.
 */
class MainActivityLambda245(
    val summary: ThreadSummary,
    val flag1: Boolean,
    val callback2: Function0<*>,
    val callback3: Function0<*>,
    val callback4: Function0<*>,
    val callback5: Function0<*>,
    val callback6: Function0<*>,
    val callback7: Function1<*, *>,
    val num8: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The casts throw on null or a mismatched type.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return mainActivityLambda245(
            summary,
            flag1,
            callback2,
            callback3,
            callback4,
            callback5,
            callback6,
            callback7,
            num8,
            composer as Composer,
            changed as Int,
        )
    }
}

/**
 * Composes ThreadActionButtons with the captured values. num8 is the change mask of the call that
 * was captured; the composer tracks changes itself, so it is not passed on.
 */
@Suppress("UNCHECKED_CAST")
fun mainActivityLambda245(
    summary: ThreadSummary,
    flag1: Boolean,
    callback2: Function0<*>,
    callback3: Function0<*>,
    callback4: Function0<*>,
    callback5: Function0<*>,
    callback6: Function0<*>,
    callback7: Function1<*, *>,
    num8: Int,
    composer: Composer,
    changed: Int,
) {
    val content: @Composable () -> Unit = {
        ThreadActionButtons(
            summary,
            flag1,
            callback2 as () -> Unit,
            callback3 as () -> Unit,
            callback4 as () -> Unit,
            callback5 as () -> Unit,
            callback6 as () -> Unit,
            callback7 as (String) -> Unit,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

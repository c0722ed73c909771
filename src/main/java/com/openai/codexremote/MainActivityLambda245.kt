package com.openai.codexremote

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

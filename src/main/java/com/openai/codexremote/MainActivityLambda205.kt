package com.openai.codexremote

import androidx.compose.runtime.Composer

/**
 * Forwards fourteen captured values to mainActivityLambda205. Callbacks one through eleven mix
 * Function0 and Function1, so their order must match the target's parameters.
 */
class MainActivityLambda205(
    val uiState: UiState,
    val callback1: Function0<*>,
    val callback2: Function1<*, *>,
    val callback3: Function1<*, *>,
    val callback4: Function0<*>,
    val callback5: Function0<*>,
    val callback6: Function0<*>,
    val callback7: Function0<*>,
    val callback8: Function0<*>,
    val callback9: Function1<*, *>,
    val callback10: Function0<*>,
    val callback11: Function1<*, *>,
    val num12: Int,
    val num13: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Both casts throw on null or a mismatched type.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return mainActivityLambda205(
            uiState,
            callback1,
            callback2,
            callback3,
            callback4,
            callback5,
            callback6,
            callback7,
            callback8,
            callback9,
            callback10,
            callback11,
            num12,
            num13,
            composer as Composer,
            changed as Int,
        )
    }
}

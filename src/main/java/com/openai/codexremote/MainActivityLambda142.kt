package com.openai.codexremote

import androidx.compose.runtime.Composer

/**
 * Argument order must match mainActivityLambda142 exactly. Many fields share the star-projected
 * Function0 or Function1 types, so a swap still compiles.
 */
class MainActivityLambda142(
    val uiState: UiState,
    val text1: String,
    val callback2: Function1<*, *>,
    val callback3: Function1<*, *>,
    val callback4: Function0<*>,
    val callback5: Function0<*>,
    val callback6: Function1<*, *>,
    val callback7: Function1<*, *>,
    val callback8: Function0<*>,
    val callback9: Function0<*>,
    val callback10: Function1<*, *>,
    val callback11: Function0<*>,
    val callback12: Function0<*>,
    val flag13: Boolean,
    val callback14: Function1<*, *>,
    val num15: Int,
    val num16: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Both casts throw if given null or any other type.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return mainActivityLambda142(
            uiState,
            text1,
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
            callback12,
            flag13,
            callback14,
            num15,
            num16,
            composer as Composer,
            changed as Int,
        )
    }
}

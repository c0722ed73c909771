package com.openai.codexremote

import androidx.compose.runtime.Composer

/**
 * Forwards thirty-one captured values to mainActivityLambda223, then the composer and changed
 * arguments. The five trailing Int fields and the many same-typed callbacks mean a reordering
 * compiles silently, so change both sides together.
 */
class MainActivityLambda223(
    val uiState: UiState,
    val text1: String,
    val list2: List<*>,
    val view: MobileThreadView,
    val callback4: Function1<*, *>,
    val callback5: Function1<*, *>,
    val callback6: Function0<*>,
    val callback7: Function0<*>,
    val callback8: Function1<*, *>,
    val callback9: Function1<*, *>,
    val callback10: Function1<*, *>,
    val callback11: Function1<*, *>,
    val callback12: Function0<*>,
    val callback13: Function0<*>,
    val callback14: Function0<*>,
    val callback15: Function0<*>,
    val callback16: Function0<*>,
    val callback17: Function1<*, *>,
    val callback18: Function2<*, *, *>,
    val callback19: Function1<*, *>,
    val callback20: Function1<*, *>,
    val callback21: Function0<*>,
    val callback22: Function0<*>,
    val callback23: Function1<*, *>,
    val callback24: Function1<*, *>,
    val callback25: Function1<*, *>,
    val num26: Int,
    val num27: Int,
    val num28: Int,
    val num29: Int,
    val num30: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Captured values never change between calls; only the two arguments do. Both casts throw on
     * null or a mismatched type.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return mainActivityLambda223(
            uiState,
            text1,
            list2,
            view,
            callback4,
            callback5,
            callback6,
            callback7,
            callback8,
            callback9,
            callback10,
            callback11,
            callback12,
            callback13,
            callback14,
            callback15,
            callback16,
            callback17,
            callback18,
            callback19,
            callback20,
            callback21,
            callback22,
            callback23,
            callback24,
            callback25,
            num26,
            num27,
            num28,
            num29,
            num30,
            composer as Composer,
            changed as Int,
        )
    }
}

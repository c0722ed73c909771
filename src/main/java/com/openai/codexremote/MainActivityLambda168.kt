package com.openai.codexremote

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Forwards thirty-six captured values to mainActivityLambda168 in declaration order. With so many
 * star-projected Function0 and Function1 fields, reordering either list still compiles but wires
 * callbacks to the wrong slots.
 */
class MainActivityLambda168(
    val uiState: UiState,
    val text1: String,
    val list2: List<*>,
    val callback3: Function1<*, *>,
    val callback4: Function0<*>,
    val callback5: Function0<*>,
    val callback6: Function1<*, *>,
    val callback7: Function1<*, *>,
    val callback8: Function1<*, *>,
    val callback9: Function1<*, *>,
    val callback10: Function0<*>,
    val callback11: Function1<*, *>,
    val callback12: Function1<*, *>,
    val callback13: Function0<*>,
    val callback14: Function0<*>,
    val callback15: Function0<*>,
    val callback16: Function0<*>,
    val callback17: Function0<*>,
    val callback18: Function1<*, *>,
    val callback19: Function0<*>,
    val callback20: Function1<*, *>,
    val callback21: Function2<*, *, *>,
    val callback22: Function1<*, *>,
    val callback23: Function1<*, *>,
    val callback24: Function0<*>,
    val callback25: Function0<*>,
    val callback26: Function1<*, *>,
    val callback27: Function1<*, *>,
    val num28: Int,
    val flag29: Boolean,
    val modifier: Modifier,
    val num31: Int,
    val num32: Int,
    val num33: Int,
    val num34: Int,
    val num35: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Only the two invoke arguments vary per call; every other value is fixed when the instance is
     * built. Both casts throw on null or a mismatched type.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The composer and changed arguments go last, after all captured values.
        return mainActivityLambda168(
            uiState,
            text1,
            list2,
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
            callback26,
            callback27,
            num28,
            flag29,
            modifier,
            num31,
            num32,
            num33,
            num34,
            num35,
            composer as Composer,
            changed as Int,
        )
    }
}

package com.openai.codexremote

import androidx.compose.runtime.Composable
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

/**
 * Composes PairingScreen with the captured values; num12 and num13 are the captured call's masks
 * and are not passed on.
 */
@Suppress("UNCHECKED_CAST")
fun mainActivityLambda205(
    uiState: UiState,
    callback1: Function0<*>,
    callback2: Function1<*, *>,
    callback3: Function1<*, *>,
    callback4: Function0<*>,
    callback5: Function0<*>,
    callback6: Function0<*>,
    callback7: Function0<*>,
    callback8: Function0<*>,
    callback9: Function1<*, *>,
    callback10: Function0<*>,
    callback11: Function1<*, *>,
    num12: Int,
    num13: Int,
    composer: Composer,
    changed: Int,
) {
    val content: @Composable () -> Unit = {
        PairingScreen(
            uiState,
            callback1 as () -> Unit,
            callback2 as (String) -> Unit,
            callback3 as (Boolean) -> Unit,
            callback4 as () -> Unit,
            callback5 as () -> Unit,
            callback6 as () -> Unit,
            callback7 as () -> Unit,
            callback8 as () -> Unit,
            callback9 as (String) -> Unit,
            callback10 as () -> Unit,
            callback11 as (String) -> Unit,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

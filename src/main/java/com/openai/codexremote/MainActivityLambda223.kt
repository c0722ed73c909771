package com.openai.codexremote

import androidx.compose.runtime.Composable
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

/**
 * Composes ThreadScreen with the captured values. num27 to num30 are the change and default masks
 * of the call that was captured; the composer tracks changes itself, so they are not passed on.
 */
@Suppress("UNCHECKED_CAST")
fun mainActivityLambda223(
    uiState: UiState,
    text1: String,
    list2: List<*>,
    view: MobileThreadView,
    callback4: Function1<*, *>,
    callback5: Function1<*, *>,
    callback6: Function0<*>,
    callback7: Function0<*>,
    callback8: Function1<*, *>,
    callback9: Function1<*, *>,
    callback10: Function1<*, *>,
    callback11: Function1<*, *>,
    callback12: Function0<*>,
    callback13: Function0<*>,
    callback14: Function0<*>,
    callback15: Function0<*>,
    callback16: Function0<*>,
    callback17: Function1<*, *>,
    callback18: Function2<*, *, *>,
    callback19: Function1<*, *>,
    callback20: Function1<*, *>,
    callback21: Function0<*>,
    callback22: Function0<*>,
    callback23: Function1<*, *>,
    callback24: Function1<*, *>,
    callback25: Function1<*, *>,
    num26: Int,
    num27: Int,
    num28: Int,
    num29: Int,
    num30: Int,
    composer: Composer,
    changed: Int,
) {
    val content: @Composable () -> Unit = {
        ThreadScreen(
            uiState,
            text1,
            list2 as List<PromptAttachment>,
            view,
            callback4 as (MobileThreadView) -> Unit,
            callback5 as (String) -> Unit,
            callback6 as () -> Unit,
            callback7 as () -> Unit,
            callback8 as (String) -> Unit,
            callback9 as (PromptAttachment) -> Unit,
            callback10 as (String) -> Unit,
            callback11 as (String) -> Unit,
            callback12 as () -> Unit,
            callback13 as () -> Unit,
            callback14 as () -> Unit,
            callback15 as () -> Unit,
            callback16 as () -> Unit,
            callback17 as (ThreadSettings) -> Unit,
            callback18 as (String, String) -> Unit,
            callback19 as (String) -> Unit,
            callback20 as (RemoteActivity) -> Unit,
            callback21 as () -> Unit,
            callback22 as () -> Unit,
            callback23 as (String) -> Unit,
            callback24 as (String) -> Unit,
            callback25 as (String) -> Unit,
            num26,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

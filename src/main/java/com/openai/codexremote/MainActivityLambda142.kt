package com.openai.codexremote

import androidx.compose.runtime.Composable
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

/**
 * Composes SettingsScreen with the captured values; num15 and num16 are the captured call's
 * masks and are not passed on.
 */
@Suppress("UNCHECKED_CAST")
fun mainActivityLambda142(
    uiState: UiState,
    text1: String,
    callback2: Function1<*, *>,
    callback3: Function1<*, *>,
    callback4: Function0<*>,
    callback5: Function0<*>,
    callback6: Function1<*, *>,
    callback7: Function1<*, *>,
    callback8: Function0<*>,
    callback9: Function0<*>,
    callback10: Function1<*, *>,
    callback11: Function0<*>,
    callback12: Function0<*>,
    flag13: Boolean,
    callback14: Function1<*, *>,
    num15: Int,
    num16: Int,
    composer: Composer,
    changed: Int,
) {
    val content: @Composable () -> Unit = {
        SettingsScreen(
            uiState,
            text1,
            callback2 as (AppThemeMode) -> Unit,
            callback3 as (Boolean) -> Unit,
            callback4 as () -> Unit,
            callback5 as () -> Unit,
            callback6 as (String) -> Unit,
            callback7 as (String) -> Unit,
            callback8 as () -> Unit,
            callback9 as () -> Unit,
            callback10 as (String) -> Unit,
            callback11 as () -> Unit,
            callback12 as () -> Unit,
            flag13,
            callback14 as (Boolean) -> Unit,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

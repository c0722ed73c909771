package com.openai.codexremote

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Holds the values later forwarded to mainActivityLambda102. Every field is val, so repeated calls
 * replay the same captured arguments.
 */
internal class MainActivityLambda102(
    val text: String,
    val request: ThreadOpenRequest,
    val index: Int,
    val mode: AppThemeMode,
    val callback4: Function1<*, *>,
    val callback5: Function0<*>,
    val callback6: Function0<*>,
    val callback7: Function0<*>,
    val callback8: Function0<*>,
    val model: CodexRemoteViewModel,
    val num10: Int,
    val num11: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Both casts throw on null or on any other type.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return mainActivityLambda102(
            text,
            request,
            index,
            mode,
            callback4,
            callback5,
            callback6,
            callback7,
            callback8,
            model,
            num10,
            num11,
            composer as Composer,
            changed as Int,
        )
    }
}

/**
 * Composes CodexRemoteApp with the captured values; num10 and num11 are the captured call's
 * masks and are not passed on.
 */
@Suppress("UNCHECKED_CAST")
internal fun mainActivityLambda102(
    text: String,
    request: ThreadOpenRequest,
    index: Int,
    mode: AppThemeMode,
    callback4: Function1<*, *>,
    callback5: Function0<*>,
    callback6: Function0<*>,
    callback7: Function0<*>,
    callback8: Function0<*>,
    model: CodexRemoteViewModel,
    num10: Int,
    num11: Int,
    composer: Composer,
    changed: Int,
) {
    val content: @Composable () -> Unit = {
        CodexRemoteApp(
            text,
            request,
            index,
            mode,
            callback4 as (AppThemeMode) -> Unit,
            callback5 as () -> Unit,
            callback6 as () -> Unit,
            callback7 as () -> Unit,
            callback8 as () -> Unit,
            model,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

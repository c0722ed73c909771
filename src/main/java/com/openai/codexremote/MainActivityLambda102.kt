package com.openai.codexremote

import androidx.compose.runtime.Composer

/**
 * Holds the values later forwarded to mainActivityLambda102. Every field is val, so repeated calls
 * replay the same captured arguments.
 */
class MainActivityLambda102(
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

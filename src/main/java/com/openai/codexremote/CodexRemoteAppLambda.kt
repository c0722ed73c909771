/*
 * Stores a fixed set of app-level values and callbacks in a two-argument function object; calling
 * it with a Composer and change flags composes CodexRemoteApp with those stored values. The invoke
 * method casts its untyped arguments and hands everything to codexRemoteAppLambda, which casts the
 * stored callbacks to their typed shapes before composing.
 */
package com.openai.codexremote

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Holds the values later forwarded to codexRemoteAppLambda. Every field is val, so repeated calls
 * replay the same captured arguments.
 */
internal class CodexRemoteAppLambda(
    val pairingLink: String,
    val request: ThreadOpenRequest,
    val permissionResults: Int,
    val mode: AppThemeMode,
    val onThemeModeChange: Function1<*, *>,
    val onRequestNotificationPermission: Function0<*>,
    val onRequestCameraPermission: Function0<*>,
    val onOpenAppSettings: Function0<*>,
    val onOpenNotificationSettings: Function0<*>,
    val viewModel: CodexRemoteViewModel,
    val mask1: Int,
    val mask2: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The arguments arrive untyped. If composer is not a Composer, or changed is not an Int, the
     * cast throws ClassCastException before anything is composed. The result is whatever
     * codexRemoteAppLambda returns, which is Unit.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return codexRemoteAppLambda(
            pairingLink,
            request,
            permissionResults,
            mode,
            onThemeModeChange,
            onRequestNotificationPermission,
            onRequestCameraPermission,
            onOpenAppSettings,
            onOpenNotificationSettings,
            viewModel,
            mask1,
            mask2,
            composer as Composer,
            changed as Int,
        )
    }
}

/**
 * Composes CodexRemoteApp with the captured values; mask1 and mask2 are the captured call's
 * masks and are not passed on.
 */
@Suppress("UNCHECKED_CAST")
internal fun codexRemoteAppLambda(
    pairingLink: String,
    request: ThreadOpenRequest,
    permissionResults: Int,
    mode: AppThemeMode,
    onThemeModeChange: Function1<*, *>,
    onRequestNotificationPermission: Function0<*>,
    onRequestCameraPermission: Function0<*>,
    onOpenAppSettings: Function0<*>,
    onOpenNotificationSettings: Function0<*>,
    viewModel: CodexRemoteViewModel,
    mask1: Int,
    mask2: Int,
    composer: Composer,
    changed: Int,
) {
    // The callback casts are unchecked. A stored function with the wrong parameter types does not
    // fail here; it fails only when CodexRemoteApp calls it.
    val content: @Composable () -> Unit = {
        CodexRemoteApp(
            pairingLink,
            request,
            permissionResults,
            mode,
            onThemeModeChange as (AppThemeMode) -> Unit,
            onRequestNotificationPermission as () -> Unit,
            onRequestCameraPermission as () -> Unit,
            onOpenAppSettings as () -> Unit,
            onOpenNotificationSettings as () -> Unit,
            viewModel,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

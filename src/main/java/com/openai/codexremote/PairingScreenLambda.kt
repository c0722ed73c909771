/*
 * PairingScreenLambda is a Function2 that holds PairingScreen's arguments. Invoking it with a
 * composer and a changed value casts both and calls pairingScreenLambda. That function casts each
 * erased callback back to its typed form and runs a composable lambda as a (Composer, Int)
 * function, so PairingScreen is composed into the caller's composition.
 */
package com.openai.codexremote

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Forwards fourteen captured values to pairingScreenLambda. Callbacks one through eleven mix
 * Function0 and Function1, so their order must match the target's parameters.
 */
class PairingScreenLambda(
    val uiState: UiState,
    val onRequestCameraPermission: Function0<*>,
    val onPair: Function1<*, *>,
    val onSetBackgroundRelayEnabled: Function1<*, *>,
    val onForgetPairing: Function0<*>,
    val onRequestNotificationPermission: Function0<*>,
    val onOpenAppSettings: Function0<*>,
    val onRefreshRuntimeState: Function0<*>,
    val onOpenNotificationSettings: Function0<*>,
    val onQrDecoded: Function1<*, *>,
    val onReconnect: Function0<*>,
    val onCameraError: Function1<*, *>,
    val mask1: Int,
    val mask2: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Both casts throw on null or a mismatched type.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The composer and changed arguments come last, after the masks, and the Composer cast is
        // what lets the content join the caller's composition.
        return pairingScreenLambda(
            uiState,
            onRequestCameraPermission,
            onPair,
            onSetBackgroundRelayEnabled,
            onForgetPairing,
            onRequestNotificationPermission,
            onOpenAppSettings,
            onRefreshRuntimeState,
            onOpenNotificationSettings,
            onQrDecoded,
            onReconnect,
            onCameraError,
            mask1,
            mask2,
            composer as Composer,
            changed as Int,
        )
    }
}

/**
 * Composes PairingScreen with the captured values; mask1 and mask2 are the captured call's masks
 * and are not passed on.
 */
@Suppress("UNCHECKED_CAST")
fun pairingScreenLambda(
    uiState: UiState,
    onRequestCameraPermission: Function0<*>,
    onPair: Function1<*, *>,
    onSetBackgroundRelayEnabled: Function1<*, *>,
    onForgetPairing: Function0<*>,
    onRequestNotificationPermission: Function0<*>,
    onOpenAppSettings: Function0<*>,
    onRefreshRuntimeState: Function0<*>,
    onOpenNotificationSettings: Function0<*>,
    onQrDecoded: Function1<*, *>,
    onReconnect: Function0<*>,
    onCameraError: Function1<*, *>,
    mask1: Int,
    mask2: Int,
    composer: Composer,
    changed: Int,
) {
    // The lambda takes no parameters in source, but the Compose compiler gives composable lambdas
    // Composer and changed-int parameters, which the cast below relies on. The casts on Function1
    // values check only the interface, so a callback with wrong parameter types fails only when
    // PairingScreen calls it.
    val content: @Composable () -> Unit = {
        PairingScreen(
            uiState,
            onRequestCameraPermission as () -> Unit,
            onPair as (String) -> Unit,
            onSetBackgroundRelayEnabled as (Boolean) -> Unit,
            onForgetPairing as () -> Unit,
            onRequestNotificationPermission as () -> Unit,
            onOpenAppSettings as () -> Unit,
            onRefreshRuntimeState as () -> Unit,
            onOpenNotificationSettings as () -> Unit,
            onQrDecoded as (String) -> Unit,
            onReconnect as () -> Unit,
            onCameraError as (String) -> Unit,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

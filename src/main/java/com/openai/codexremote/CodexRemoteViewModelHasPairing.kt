/*
 * Reports whether the pairing store holds a value that is neither null nor blank.
 */
package com.openai.codexremote

internal fun CodexRemoteViewModel.hasPairingStored(): Boolean =
    !pairingStore.read().isNullOrBlank()

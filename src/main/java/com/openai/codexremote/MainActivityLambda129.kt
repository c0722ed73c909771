package com.openai.codexremote

import androidx.camera.view.PreviewView
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Captures everything mainActivityLambda129 needs, so the work can be handed off as a plain
 * Runnable.
 */
class MainActivityLambda129(
    val future: ListenableFuture<*>,
    val reference1: AtomicReference<*>,
    val reference2: AtomicReference<*>,
    val service: ExecutorService,
    val owner: LifecycleOwner,
    val view: PreviewView,
    val readyFlag: AtomicBoolean,
    val releasedFlag: AtomicBoolean,
    val cameraState: State<*>,
    val statusState: State<*>,
) : Runnable {
    /**
     * Runs synchronously on whichever thread calls run; nothing here switches threads.
     */
    override fun run() {
        mainActivityLambda129(
            future,
            reference1,
            reference2,
            service,
            owner,
            view,
            readyFlag,
            releasedFlag,
            cameraState,
            statusState,
        )
    }
}

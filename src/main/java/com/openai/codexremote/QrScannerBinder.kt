package com.openai.codexremote

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Captures everything bindQrScanner needs, so the work can be handed off as a plain
 * Runnable.
 */
class QrScannerBinder(
    val future: ListenableFuture<*>,
    val providerReference: AtomicReference<*>,
    val analysisReference: AtomicReference<*>,
    val service: ExecutorService,
    val owner: LifecycleOwner,
    val view: PreviewView,
    val readyFlag: AtomicBoolean,
    val releasedFlag: AtomicBoolean,
    val decodedState: State<*>,
    val statusState: State<*>,
) : Runnable {
    /**
     * Runs synchronously on whichever thread calls run; nothing here switches threads.
     */
    override fun run() {
        bindQrScanner(
            future,
            providerReference,
            analysisReference,
            service,
            owner,
            view,
            readyFlag,
            releasedFlag,
            decodedState,
            statusState,
        )
    }
}

/**
 * Runs once the camera provider is ready: binds the preview and a QR analyzer to owner's
 * lifecycle. The analyzer hands the first code found to decodedState's callback on the main
 * thread; releasedFlag stops it, and binding, once the scanner is gone. statusState's callback
 * gets status text and whether it is an error.
 */
@Suppress("UNCHECKED_CAST")
fun bindQrScanner(
    future: ListenableFuture<*>,
    providerReference: AtomicReference<*>,
    analysisReference: AtomicReference<*>,
    service: ExecutorService,
    owner: LifecycleOwner,
    view: PreviewView,
    readyFlag: AtomicBoolean,
    releasedFlag: AtomicBoolean,
    decodedState: State<*>,
    statusState: State<*>,
) {
    val status = statusState.value as (String, Boolean) -> Unit
    if (releasedFlag.get()) return
    try {
        val provider = future.get() as ProcessCameraProvider
        (providerReference as AtomicReference<ProcessCameraProvider?>).set(provider)
        val preview = Preview.Builder().build()
        preview.surfaceProvider = view.surfaceProvider
        val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        analysis.setAnalyzer(service) { image ->
            val text = image.use { decodeQrCode(it) }
            if (text != null && readyFlag.get() && !releasedFlag.getAndSet(true)) {
                view.post { (decodedState.value as (String) -> Unit)(text) }
            }
        }
        (analysisReference as AtomicReference<ImageAnalysis?>).set(analysis)
        provider.unbindAll()
        provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        readyFlag.set(true)
        status("Point the camera at the pairing QR code.", false)
    } catch (error: Exception) {
        status("Camera unavailable: ${error.message ?: error.javaClass.simpleName}", true)
    }
}

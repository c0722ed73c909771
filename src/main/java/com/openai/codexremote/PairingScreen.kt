/*
 * Pairing UI: the text field, Paste and the QR scanner all fill one saveable text value, which
 * reviewPairingPayload re-parses whenever it changes, and Pair is enabled only when that review
 * has no error. QrScanner asks CameraX for the process camera provider in a DisposableEffect and
 * hands QrScannerBinder a set of shared atomic references, an executor and a released flag. Its
 * onDispose sets the flag, unbinds the analysis and shuts the executor down. decodeQrCode packs
 * each analysed frame's luminance plane into a tight byte array for ZXing. Status, errors and
 * permission state come from UiState, and every action except editing the text and toggling the
 * scanner goes to a caller callback.
 */
package com.openai.codexremote

import android.Manifest
import android.content.pm.PackageManager
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Pairing with the desktop: paste a pairing link or JSON and review it, or scan its QR code.
 * Also shown while a stored pairing has not connected, with Reconnect and Forget.
 */
@Composable
internal fun PairingScreen(
    state: UiState,
    onRequestCameraPermission: () -> Unit,
    onPair: (String) -> Unit,
    onSetBackgroundRelayEnabled: (Boolean) -> Unit,
    onForgetPairing: () -> Unit,
    onRequestNotificationPermission: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onRefreshRuntimeState: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onQrDecoded: (String) -> Unit,
    onReconnect: () -> Unit,
    onCameraError: (String) -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // text and scanning survive configuration changes because they are rememberSaveable, while
    // cameraMessage uses plain remember and starts empty again.
    var text by rememberSaveable { mutableStateOf("") }
    var scanning by rememberSaveable { mutableStateOf(false) }
    var cameraMessage by remember { mutableStateOf("") }
    // This is recomputed only when text changes. Blank text gives null, so no review is shown and
    // Pair stays disabled.
    val review = remember(text) { if (text.isBlank()) null else reviewPairingPayload(text) }
    // Keyed on Unit, so the caller is asked to refresh runtime state once, when the screen first
    // enters composition, not on every recomposition.
    LaunchedEffect(Unit) { onRefreshRuntimeState() }
    Surface(Modifier.fillMaxSize(), color = AppBackground, contentColor = TextPrimary) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Pair with your computer", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            Text("Paste the pairing link or JSON your computer shows, or scan its QR code.", color = TextMuted)
            if (scanning) {
                // onDecoded closes the scanner before storing the payload. The text field then
                // comes back holding the scanned text, and the review parses it like pasted input.
                QrScanner(
                    onDecoded = { payload ->
                        scanning = false
                        text = payload
                        onQrDecoded(payload)
                    },
                    onStatus = { cameraMessage = it },
                    onError = { message ->
                        cameraMessage = message
                        onCameraError(message)
                    },
                    modifier = Modifier.fillMaxWidth().height(320.dp),
                )
                // Status text from the binder, such as the aim prompt or a camera failure, shows
                // here while scanning.
                if (cameraMessage.isNotEmpty()) Text(cameraMessage, color = TextMuted)
                OutlinedButton({ scanning = false }) { Text("Stop scanning") }
            } else {
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("Pairing link or JSON") }, minLines = 3,
                    colors = codexTextFieldColors())
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // If the clipboard holds no text, the field is left unchanged.
                    OutlinedButton({ clipboard.getText()?.text?.let { text = it } }) { Text("Paste") }
                    OutlinedButton({
                        // Permission is checked at tap time. When it is missing, only the message
                        // is set and the request goes to the caller, so the user must tap again
                        // after granting to start scanning.
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        cameraMessage = if (granted) "" else "Camera permission is needed to scan."
                        if (granted) scanning = true else onRequestCameraPermission()
                    }) { Text("Scan QR code") }
                }
                // cameraMessage is not cleared when scanning stops, so any message from the
                // permission check or left by the scanner shows here with a shortcut to app
                // settings.
                if (cameraMessage.isNotEmpty()) {
                    Text(cameraMessage, color = TextMuted)
                    OutlinedButton(onOpenAppSettings) { Text("App settings") }
                }
            }
            review?.let { PairingReview(it) }
            // The trimmed text is sent, while the review parsed the untrimmed text. For example, "
            // link\n" is reviewed as-is and paired as "link".
            Button({ onPair(text.trim()) }, Modifier.fillMaxWidth(), enabled = review != null && review.error == null) { Text("Pair") }
            Text("Status: ${state.status}", color = TextMuted)
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Reconnect and Forget appear only when a pairing is stored.
            if (state.hasSavedPairing) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onReconnect) { Text("Reconnect") }
                    OutlinedButton(onForgetPairing) { Text("Forget pairing") }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Keep the relay connected in the background", Modifier.weight(1f))
                Switch(state.backgroundRelayEnabled, onSetBackgroundRelayEnabled)
            }
            // Both buttons stay visible until the permission state reports granted; this screen
            // does not re-check it on its own.
            if (!state.notificationPermissionGranted) {
                Text("Notifications are off; approvals and finished turns can't alert you.", color = TextMuted)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onRequestNotificationPermission) { Text("Allow notifications") }
                    OutlinedButton(onOpenNotificationSettings) { Text("Notification settings") }
                }
            }
        }
    }
}

@Composable
private fun PairingReview(review: PairingPayloadReview) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // reviewPairingPayload sets either error alone or the endpoint fields alone, so this
        // branch never mixes them.
        if (review.error != null) {
            Text(review.error, color = MaterialTheme.colorScheme.error)
        } else {
            SettingLabel("Review")
            Text("Relay: ${review.relayDisplay}")
            Text("Realm: ${review.realmId}")
            Text("Computer: ${review.macDeviceId}")
            Text(review.securityLabel, color = TextMuted)
            review.warning?.let { Text(it, color = TextMuted) }
        }
    }
}

/**
 * What the pairing screen shows before Pair: the endpoint, or why the text can't be used.
 */
internal fun reviewPairingPayload(raw: String): PairingPayloadReview = runCatching { PairingParser.parse(raw).toEndpointSummary() }
    .fold(
        onSuccess = { summary ->
            PairingPayloadReview(
                relayDisplay = summary.relayDisplay,
                realmId = summary.realmId,
                macDeviceId = summary.macDeviceId,
                securityLabel = summary.securityLabel,
                warning = if (summary.securityLabel.startsWith("Local")) "Use a local relay only on a network you trust." else null,
            )
        },
        onFailure = { PairingPayloadReview(error = it.message ?: "This is not a pairing link or JSON.") },
    )

/**
 * The camera preview, whose frames are searched for a QR code; the first one found is handed to
 * onDecoded once.
 */
@Composable
internal fun QrScanner(onDecoded: (String) -> Unit, onStatus: (String) -> Unit, onError: (String) -> Unit, modifier: Modifier) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The binder reads these State values when it fires, so it calls the newest callbacks even if
    // this composable recomposed with new lambdas after the camera started.
    val decoded = rememberUpdatedState(onDecoded)
    // onStatus and onError are folded into one callback taking the message and a failed flag. The
    // binder passes true only for its camera-unavailable message.
    val status = rememberUpdatedState({ message: String, failed: Boolean -> if (failed) onError(message) else onStatus(message) })
    // The same remembered PreviewView is both the view shown by AndroidView below and the
    // preview's surface provider in the binder.
    val previewView = remember { PreviewView(context) }
    // Keyed on owner, so a new lifecycle owner disposes the old binding and starts a fresh one.
    DisposableEffect(owner) {
        val future = ProcessCameraProvider.getInstance(context)
        val provider = AtomicReference<ProcessCameraProvider?>()
        val analysis = AtomicReference<ImageAnalysis?>()
        // Each effect gets one analysis thread, so frames are decoded off the main thread and one
        // at a time.
        val executor = Executors.newSingleThreadExecutor()
        // released is shared with the binder. Dispose sets it, which stops a late provider
        // callback from binding. The analyzer sets it too when it delivers a code, so at most one
        // code is delivered.
        val released = AtomicBoolean(false)
        // The listener runs on the main thread once the provider future completes. The fresh
        // AtomicBoolean is the ready flag, which the binder sets only after binding.
        future.addListener(
            QrScannerBinder(future, provider, analysis, executor, owner, previewView, AtomicBoolean(false), released, decoded, status),
            ContextCompat.getMainExecutor(context),
        )
        onDispose {
            released.set(true)
            // If the provider never finished, the references are still null and nothing is
            // unbound.
            analysis.get()?.let { provider.get()?.unbind(it) }
            executor.shutdown()
        }
    }
    AndroidView({ previewView }, modifier)
}

/**
 * The text of the QR code in the frame's luminance plane, or null when there is none.
 */
internal fun decodeQrCode(image: ImageProxy): String? {
    val plane = image.planes[0]
    // duplicate gives this code its own position, so the repositioning below does not move the
    // image's buffer.
    val buffer = plane.buffer.duplicate()
    val bytes = ByteArray(image.width * image.height)
    // Rows may be padded to rowStride; the Y plane has one byte a pixel.
    for (row in 0 until image.height) {
        // For example, with width 640 and rowStride 704, row 2 starts at plane byte 1408 and is
        // copied to offset 1280, which drops each row's padding.
        buffer.position(row * plane.rowStride)
        buffer.get(bytes, row * image.width, image.width)
    }
    // The whole frame is used with no crop and no horizontal flip.
    val source = PlanarYUVLuminanceSource(bytes, image.width, image.height, 0, 0, image.width, image.height, false)
    return try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (_: ReaderException) {
        null
    }
}

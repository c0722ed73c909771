// Stand-in for the phone's camera (not part of the app): there is no camera under Robolectric, so
// this installs, through CameraX's own configuration (ProcessCameraProvider.configureInstance), a
// back camera whose frames are a picture file: by default the pairing QR code the desktop stand-in
// writes (target/pairing-qr.png), else the file named by the system property camera.picture.
// The app's ImageAnalysis gets these frames through the reader the camera's default use-case
// config provides; its preview gets none. Call CameraStandIn.install() before the app first asks
// for the camera (the host application does).
package com.openai.codexremote.stubs

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.DynamicRange
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImageReaderProxyProvider
import androidx.camera.core.CameraXConfig
import androidx.camera.core.concurrent.CameraCoordinator
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import androidx.camera.core.impl.CameraFactory
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.EncoderProfilesProvider
import androidx.camera.core.impl.ImageAnalysisConfig
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.Observable
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.SurfaceConfig
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.Timebase
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

object CameraStandIn {
    private var installed = false

    /** The picture the camera shows; read again for every frame, so a new QR code is seen at once. */
    val picture: File get() = File(System.getProperty("camera.picture") ?: "target/pairing-qr.png")

    @Synchronized
    fun install() {
        if (installed) return
        installed = true
        val config = CameraXConfig.Builder()
            .setCameraFactoryProvider { _, _, _, _, _, _ -> factory() }
            .setDeviceSurfaceManagerProvider { _, _, _ -> surfaceManager() }
            .setUseCaseConfigFactoryProvider { useCaseConfigFactory() }
            .build()
        ProcessCameraProvider.configureInstance(config)
    }

    private const val CAMERA_ID = "0"
    private val frameSize = Size(640, 480)
    private val frames = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera stand-in").apply { isDaemon = true } }

    /** An interface whose listed methods answer as given; the others run their default or answer empty. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> fake(type: Class<T>, answers: Map<String, (Array<Any?>) -> Any?> = emptyMap()): T {
        val handler = InvocationHandler { proxy, method, args ->
            val arguments = args ?: emptyArray()
            answers[method.name]?.let { return@InvocationHandler it(arguments) }
            when {
                method.name == "equals" -> proxy === arguments[0]
                method.name == "hashCode" -> System.identityHashCode(proxy)
                method.name == "toString" -> "stand-in ${type.simpleName}"
                method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *arguments)
                else -> empty(method.returnType)
            }
        }
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type), handler) as T
    }

    private fun empty(type: Class<*>): Any? = when (type) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        java.lang.Float.TYPE -> 0f
        java.util.List::class.java -> emptyList<Any>()
        java.util.Set::class.java -> emptySet<Any>()
        java.util.Map::class.java -> emptyMap<Any, Any>()
        else -> null
    }

    private fun factory(): CameraFactory {
        val camera = camera()
        val presence = fake(Observable::class.java, mapOf("fetchData" to { _ -> Futures.immediateFuture(emptyList<Any>()) }))
        return fake(
            CameraFactory::class.java,
            mapOf(
                "getCamera" to { _ -> camera },
                "getAvailableCameraIds" to { _ -> setOf(CAMERA_ID) },
                "getCameraCoordinator" to { _ -> fake(CameraCoordinator::class.java) },
                "getCameraPresenceSource" to { _ -> presence },
            ),
        )
    }

    private fun cameraInfo(): CameraInfoInternal {
        val zoom = MutableLiveData<Any>()
        return fake(
            CameraInfoInternal::class.java,
            mapOf(
                "getCameraId" to { _ -> CAMERA_ID },
                "getImplementationType" to { _ -> CameraInfo.IMPLEMENTATION_TYPE_CAMERA2 },
                "getLensFacing" to { _ -> CameraSelector.LENS_FACING_BACK },
                "getSensorRotationDegrees" to { _ -> 0 },
                "getSupportedResolutions" to { _ -> listOf(frameSize) },
                "getSupportedOutputFormats" to { _ -> setOf(ImageFormat.YUV_420_888, ImageFormat.PRIVATE, ImageFormat.JPEG) },
                "getSupportedDynamicRanges" to { _ -> setOf(DynamicRange.SDR) },
                "getCameraQuirks" to { _ -> Quirks(emptyList()) },
                "getTimebase" to { _ -> Timebase.UPTIME },
                "getEncoderProfilesProvider" to { _ -> EncoderProfilesProvider.EMPTY },
                "getSensorRect" to { _ -> Rect(0, 0, frameSize.width, frameSize.height) },
                "getZoomState" to { _ -> zoom },
                "getTorchState" to { _ -> MutableLiveData(0) },
                "getCameraState" to { _ -> MutableLiveData<Any>() },
                "getIntrinsicZoomRatio" to { _ -> 1f },
            ),
        )
    }

    private fun camera(): CameraInternal {
        val info = cameraInfo()
        val state = LiveDataObservable<CameraInternal.State>().apply { postValue(CameraInternal.State.CLOSED) }
        return fake(
            CameraInternal::class.java,
            mapOf(
                "getCameraInfoInternal" to { _ -> info },
                "getCameraInfo" to { _ -> info },
                "getCameraControlInternal" to { _ -> CameraControlInternal.DEFAULT_EMPTY_INSTANCE },
                "getCameraControl" to { _ -> CameraControlInternal.DEFAULT_EMPTY_INSTANCE },
                "getCameraState" to { _ -> state },
                "open" to { _ -> state.postValue(CameraInternal.State.OPEN) },
                "close" to { _ -> state.postValue(CameraInternal.State.CLOSED) },
                "release" to { _ -> Futures.immediateFuture(null) },
            ),
        )
    }

    private fun surfaceManager(): CameraDeviceSurfaceManager = fake(
        CameraDeviceSurfaceManager::class.java,
        mapOf(
            "transformSurfaceConfig" to { _ -> SurfaceConfig.create(SurfaceConfig.ConfigType.YUV, SurfaceConfig.ConfigSize.PREVIEW) },
            "getSuggestedStreamSpecs" to { args ->
                @Suppress("UNCHECKED_CAST")
                val configs = (args[3] as Map<UseCaseConfig<*>, List<Size>>).keys
                // Every use case is given a 640x480 stream spec whatever sizes the map in the
                // fourth argument offers; CameraX's own surface manager picks a size for each use
                // case from the combinations the camera supports.
                SurfaceStreamSpecQueryResult(configs.associateWith { StreamSpec.builder(frameSize).build() }, emptyMap(), 30)
            },
        ),
    )

    private fun useCaseConfigFactory(): UseCaseConfigFactory = fake(
        UseCaseConfigFactory::class.java,
        mapOf(
            "getConfig" to { args ->
                val bundle = MutableOptionsBundle.create()
                bundle.insertOption(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, SessionConfig.defaultEmptySessionConfig())
                bundle.insertOption(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, CaptureConfig.defaultEmptyCaptureConfig())
                bundle.insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, SessionConfig.OptionUnpacker { _, _, _ -> })
                bundle.insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, CaptureConfig.OptionUnpacker { _, _ -> })
                if (args[0] == UseCaseConfigFactory.CaptureType.IMAGE_ANALYSIS) {
                    bundle.insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, ImageReaderProxyProvider { width, height, format, queue, _ ->
                        PictureReader(width, height, format, queue)
                    })
                }
                OptionsBundle.from(bundle)
            },
        ),
    )

    /** A reader that offers a frame of the picture every 200 ms while something listens. */
    private class PictureReader(
        private val width: Int,
        private val height: Int,
        private val format: Int,
        private val queue: Int,
    ) : ImageReaderProxy {
        // Nothing ever draws into this surface, and frames come only from the timer below, unlike
        // an Android ImageReader, whose surface receives the camera's output.
        private val surface = Surface(SurfaceTexture(false))
        @Volatile private var listener: Pair<ImageReaderProxy.OnImageAvailableListener, Executor>? = null
        @Volatile private var latest: ImageProxy? = null
        private var frameNumber = 0
        private val ticks = frames.scheduleWithFixedDelay({
            val (onImage, executor) = listener ?: return@scheduleWithFixedDelay
            latest = pictureFrame(width, height, tilts[frameNumber++ % tilts.size]) ?: return@scheduleWithFixedDelay
            executor.execute { onImage.onImageAvailable(this) }
        }, 200, 200, TimeUnit.MILLISECONDS)

        // Only the most recent frame is held, so acquireNextImage gives the same frame as
        // acquireLatestImage and further calls give null until the next tick; an Android
        // ImageReader queues up to maxImages frames and acquireNextImage returns the oldest of
        // them.
        override fun acquireLatestImage(): ImageProxy? = latest.also { latest = null }
        override fun acquireNextImage(): ImageProxy? = acquireLatestImage()
        override fun close() {
            ticks.cancel(false)
            listener = null
        }
        override fun getHeight() = height
        override fun getWidth() = width
        override fun getImageFormat() = format
        // The reader reports the queue size it was built with, though it never holds more than one
        // frame.
        override fun getMaxImages() = queue
        override fun getSurface(): Surface = surface
        override fun setOnImageAvailableListener(listener: ImageReaderProxy.OnImageAvailableListener, executor: Executor) {
            this.listener = listener to executor
        }
        override fun clearOnImageAvailableListener() {
            listener = null
        }
    }

    /**
     * A hand-held camera never sees the picture at quite the same angle twice. Frames that were all
     * alike would keep a code that the decoder misreads at one angle (zxing's finder heuristics miss
     * a few codes when they are exactly upright) from ever being read.
     */
    private val tilts = listOf(0.0, 3.0, -3.0, 6.0, -6.0, 9.0, -9.0)

    /**
     * The picture scaled into a width x height luminance plane and turned by tiltDegrees about its
     * middle, or null while the file is missing.
     */
    private fun pictureFrame(width: Int, height: Int, tiltDegrees: Double): ImageProxy? {
        val image = picture.takeIf { it.isFile }?.let { ImageIO.read(it) } ?: return null
        val luminance = ByteArray(width * height)
        val cos = Math.cos(Math.toRadians(tiltDegrees))
        val sin = Math.sin(Math.toRadians(tiltDegrees))
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Letterboxed: the picture keeps its aspect ratio in the middle of the frame.
                val side = minOf(width, height)
                val dx = x - width / 2.0
                val dy = y - height / 2.0
                val px = Math.floor(cos * dx + sin * dy + side / 2.0).toInt()
                val py = Math.floor(cos * dy - sin * dx + side / 2.0).toInt()
                val rgb = if (px in 0 until side && py in 0 until side) {
                    image.getRGB(px * image.width / side, py * image.height / side)
                } else {
                    0xFFFFFF
                }
                val gray = ((rgb shr 16 and 0xFF) * 299 + (rgb shr 8 and 0xFF) * 587 + (rgb and 0xFF) * 114) / 1000
                luminance[y * width + x] = gray.toByte()
            }
        }
        // The two chroma planes hold a flat 128 with pixel stride 1 and row stride width/2, so
        // every frame is grey; a real camera's YUV_420_888 chroma planes may instead be
        // interleaved, with pixel stride 2.
        val chroma = ByteArray(width * height / 4) { 128.toByte() }
        return Frame(width, height, listOf(plane(luminance, width, 1), plane(chroma, width / 2, 1), plane(chroma.copyOf(), width / 2, 1)))
    }

    private fun plane(bytes: ByteArray, rowStride: Int, pixelStride: Int) = object : ImageProxy.PlaneProxy {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    private class Frame(private val width: Int, private val height: Int, private val planes: List<ImageProxy.PlaneProxy>) : ImageProxy {
        private var crop = Rect(0, 0, width, height)
        private val info = object : ImageInfo {
            private val timestamp = System.nanoTime()
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = timestamp
            override fun getRotationDegrees() = 0
            override fun getSensorToBufferTransformMatrix() = Matrix()
            override fun populateExifData(exifBuilder: androidx.camera.core.impl.utils.ExifData.Builder) = Unit
        }

        /**
         * Closing does nothing here, whereas closing a CameraX ImageProxy releases its image back
         * to the reader it came from.
         */
        override fun close() = Unit
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) {
            crop = rect ?: Rect(0, 0, width, height)
        }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getHeight() = height
        override fun getWidth() = width
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = planes.toTypedArray()
        override fun getImageInfo(): ImageInfo = info
        override fun getImage(): android.media.Image? = null
    }
}

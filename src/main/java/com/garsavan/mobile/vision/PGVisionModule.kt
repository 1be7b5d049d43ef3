/*
 * Exposes image work to React Native: each bridge call decodes a file into a downscaled, upright
 * bitmap and then runs ML Kit face detection or text recognition on it, or re-encodes it as a
 * JPEG, and settles a promise with a map. Every call is queued onto one single-thread executor, so
 * jobs run one at a time in submission order and the lazily built ML Kit clients are first created
 * on that thread. Each job follows the same path: loadUpright, then the work, then building the
 * result map, recycling the bitmap and resolving. Failures reject with a method-specific code,
 * except deleteCacheFile, which resolves false.
 */
package com.garsavan.mobile.vision

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * On-device vision: runs Google ML Kit face detection and text recognition on image
 * files, off the JS thread.
 *
 * Coordinates are returned UPRIGHT — the bitmap is rotated by its EXIF orientation
 * before detection. All work runs sequentially on one worker thread.
 */
class PGVisionModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /** Single background worker — every ML Kit call is serialized through here. */
    private val worker = Executors.newSingleThreadExecutor()

    /** Fast detector with a larger min-face size and tracking enabled. */
    private val fastFaceDetector: FaceDetector by lazy {
        // Classification mode ALL is what makes the eye-open and smiling probabilities read in
        // detectFaces non-null, and tracking is what lets faces carry a trackingId.
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                .setMinFaceSize(0.05f)
                .enableTracking()
                .build()
        )
    }

    /** Accurate detector with a smaller min-face size, no tracking. */
    private val accurateFaceDetector: FaceDetector by lazy {
        // Without tracking, faces from this detector always report a null trackingId.
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                .setMinFaceSize(0.03f)
                .build()
        )
    }

    /** Latin-script text recognizer. */
    private val textRecognizer: TextRecognizer by lazy {
        // Created on the first recognizeText call, on the worker thread.
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    /**
     * The name the JavaScript side uses to find this module in NativeModules.
     */
    override fun getName(): String = "PGVisionModule"

    // ─────────────────────────────────────────────────────────────────────
    // detectFaces — (path, maxDim) → { faces:[...], imageWidth, imageHeight, ms }
    // ─────────────────────────────────────────────────────────────────────
    @ReactMethod
    fun detectFaces(path: String, maxDim: Double, promise: Promise) {
        // The bridge method returns at once; the promise is settled later from the worker thread,
        // and started is taken inside the job, so ms excludes time spent waiting in the queue.
        worker.execute {
            val started = System.nanoTime()
            try {
                // The requested size is truncated and floored, so maxDim 50 becomes 160 and 799.9
                // becomes 799.
                val bitmap = loadUpright(path, maxDim.toInt().coerceAtLeast(160))
                if (bitmap == null) {
                    promise.reject("DECODE_FAILED", "Could not read the image at $path")
                    return@execute
                }
                // Accurate detector for large requested sizes, fast detector otherwise.
                val detector = if (maxDim >= 800.0) accurateFaceDetector else fastFaceDetector
                // Rotation is 0 because loadUpright has already turned the pixels upright; passing
                // the EXIF angle again would rotate twice.
                val input = InputImage.fromBitmap(bitmap, 0)
                // Blocks the worker for up to 4 seconds; a timeout throws and is reported as
                // FACE_DETECT_FAILED. Tasks.await is allowed here only because this is not the
                // main thread.
                val faces = Tasks.await(detector.process(input), 4, TimeUnit.SECONDS)

                val out: WritableArray = Arguments.createArray()
                for (face in faces) {
                    val map = Arguments.createMap()
                    // The box is in pixels of the processed bitmap, not the original file, so
                    // callers scale it using imageWidth and imageHeight.
                    val box = face.boundingBox
                    map.putDouble("x", box.left.toDouble())
                    map.putDouble("y", box.top.toDouble())
                    map.putDouble("width", box.width().toDouble())
                    map.putDouble("height", box.height().toDouble())
                    // Pose angles in degrees.
                    map.putDouble("yaw", face.headEulerAngleY.toDouble())
                    map.putDouble("pitch", face.headEulerAngleX.toDouble())
                    map.putDouble("roll", face.headEulerAngleZ.toDouble())
                    putProbability(map, "leftEyeOpen", face.leftEyeOpenProbability)
                    putProbability(map, "rightEyeOpen", face.rightEyeOpenProbability)
                    putProbability(map, "smiling", face.smilingProbability)
                    // Tracking id is only present when tracking is enabled; null otherwise.
                    face.trackingId?.let { map.putInt("trackingId", it) }
                        ?: map.putNull("trackingId")
                    out.pushMap(map)
                }

                val result = Arguments.createMap()
                // These are the processed dimensions: a 4000x3000 photo with maxDim 1000 comes
                // back as 1000x750, or 750x1000 when EXIF says rotate 90.
                result.putInt("imageWidth", bitmap.width)
                result.putInt("imageHeight", bitmap.height)
                result.putArray("faces", out)
                result.putDouble("ms", (System.nanoTime() - started) / 1_000_000.0)
                // Width and height are read before recycling, since a recycled bitmap must no
                // longer be used.
                bitmap.recycle()
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("FACE_DETECT_FAILED", e.message ?: "Face detection failed", e)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // recognizeText — (path, maxDim) → { text, lines:[{text,x,y,width,height}], imageWidth, imageHeight, ms }
    // ─────────────────────────────────────────────────────────────────────
    @ReactMethod
    fun recognizeText(path: String, maxDim: Double, promise: Promise) {
        worker.execute {
            val started = System.nanoTime()
            try {
                // Text gets a higher floor of 320 than faces, because recognition needs more
                // pixels per character.
                val bitmap = loadUpright(path, maxDim.toInt().coerceAtLeast(320))
                if (bitmap == null) {
                    promise.reject("DECODE_FAILED", "Could not read the image at $path")
                    return@execute
                }
                val input = InputImage.fromBitmap(bitmap, 0)
                // Recognition gets a longer 8-second limit than face detection.
                val visionText = Tasks.await(textRecognizer.process(input), 8, TimeUnit.SECONDS)

                // One entry per recognized line.
                val lines: WritableArray = Arguments.createArray()
                // ML Kit nests lines inside blocks; this flattens them in the order ML Kit returns
                // them.
                for (block in visionText.textBlocks) {
                    for (line in block.lines) {
                        val map = Arguments.createMap()
                        map.putString("text", line.text)
                        val box = line.boundingBox
                        // A line without a box gets only text, so callers must handle entries that
                        // lack x, y, width and height.
                        if (box != null) {
                            map.putDouble("x", box.left.toDouble())
                            map.putDouble("y", box.top.toDouble())
                            map.putDouble("width", box.width().toDouble())
                            map.putDouble("height", box.height().toDouble())
                        }
                        lines.pushMap(map)
                    }
                }

                val result = Arguments.createMap()
                // The full recognized text as one string, separate from the per-line entries.
                result.putString("text", visionText.text)
                result.putArray("lines", lines)
                result.putInt("imageWidth", bitmap.width)
                result.putInt("imageHeight", bitmap.height)
                result.putDouble("ms", (System.nanoTime() - started) / 1_000_000.0)
                bitmap.recycle()
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("TEXT_RECOGNITION_FAILED", e.message ?: "Text recognition failed", e)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // resizeJpeg — (path, maxDim, quality) → { path, uri, width, height, bytes }
    // Rotation-normalizes and downscales an image into a JPEG in the cache dir.
    // ─────────────────────────────────────────────────────────────────────
    @ReactMethod
    fun resizeJpeg(path: String, maxDim: Double, quality: Double, promise: Promise) {
        worker.execute {
            try {
                val bitmap = loadUpright(path, maxDim.toInt().coerceAtLeast(320))
                if (bitmap == null) {
                    promise.reject("DECODE_FAILED", "Could not read the image at $path")
                    return@execute
                }
                // The mkdirs result is not checked; if the folder cannot be made, FileOutputStream
                // throws and the call rejects with RESIZE_FAILED.
                val dir = File(reactApplicationContext.cacheDir, "pg-upload")
                if (!dir.exists()) dir.mkdirs()
                // A millisecond timestamp plus a random number from 0 to 999999 keeps two calls in
                // the same millisecond from sharing a name.
                val file = File(dir, "pg-${System.currentTimeMillis()}-${(Math.random() * 1_000_000).toInt()}.jpg")
                // use closes the stream even if compress throws. Quality is truncated and clamped,
                // so 100 becomes 95, 10 becomes 40 and 87.6 becomes 87.
                FileOutputStream(file).use { stream ->
                    bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        quality.toInt().coerceIn(40, 95),
                        stream,
                    )
                }
                val result = Arguments.createMap()
                result.putString("path", file.absolutePath)
                result.putString("uri", Uri.fromFile(file).toString())
                result.putInt("width", bitmap.width)
                result.putInt("height", bitmap.height)
                // Read after the stream has closed, so it is the full written size; it is sent as
                // a Double because bridge maps have no long type.
                result.putDouble("bytes", file.length().toDouble())
                bitmap.recycle()
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("RESIZE_FAILED", e.message ?: "Resize failed", e)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // deleteCacheFile — (path) → true if a file under the app's cache was deleted
    // ─────────────────────────────────────────────────────────────────────
    @ReactMethod
    fun deleteCacheFile(path: String, promise: Promise) {
        worker.execute {
            try {
                // Canonicalizing resolves .. segments and symlinks, so a path like
                // cache/../files/x.jpg is tested against where it really points.
                val target = File(plainPath(path)).canonicalFile
                // externalCacheDir can be null when external storage is unavailable; listOfNotNull
                // drops it.
                val roots = listOfNotNull(
                    reactApplicationContext.cacheDir?.canonicalPath,
                    reactApplicationContext.externalCacheDir?.canonicalPath,
                )
                // Only ever delete a file that provably lives under our own cache dir.
                val inCache = roots.any { target.path.startsWith(it + File.separator) }
                // The separator suffix stops a sibling such as cache2 from matching cache and
                // keeps the cache directory itself from matching. Short-circuiting means delete
                // runs only on a regular file inside a cache root, so directories are never
                // removed.
                val deleted = inCache && target.isFile && target.delete()
                promise.resolve(deleted)
            } catch (e: Exception) {
                // Any failure, including an IOException while canonicalizing, becomes false, so
                // this call never rejects.
                promise.resolve(false)
            }
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────────

    /** Null or negative probabilities are reported as null. */
    private fun putProbability(m: WritableMap, key: String, value: Float?) {
        // A probability of exactly 0 is kept as 0.0, not turned into null.
        if (value == null || value < 0f) m.putNull(key) else m.putDouble(key, value.toDouble())
    }

    /** Strip a file:// prefix if present. */
    private fun plainPath(path: String): String {
        return if (path.startsWith("file://")) {
            Uri.parse(path).path ?: path.removePrefix("file://")
        } else {
            path
        }
    }

    /**
     * Decode a file to a bitmap that is BOTH downsampled to roughly [maxDim] on its
     * longest edge AND rotated upright per its EXIF orientation. Downsampling happens at
     * decode time (inSampleSize) so a large image never fully decodes into memory.
     */
    private fun loadUpright(rawPath: String, maxDim: Int): Bitmap? {
        val path = plainPath(rawPath)
        // First pass — bounds only, to pick an inSampleSize.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, nothing is allocated and only outWidth and outHeight are
        // filled; a missing or unreadable file leaves them non-positive.
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val longest = max(bounds.outWidth, bounds.outHeight)
        var sample = 1
        // Doubles the power-of-two sample while the halved edge stays at least maxDim. For
        // example, 4000 with maxDim 1000 gives sample 4 (4000/8=500 stops it), and 3000 gives
        // sample 2 (3000/4=750 stops it).
        while (longest / (sample * 2) >= maxDim) sample *= 2

        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // Decoding can still fail after the bounds pass succeeded, for example on corrupt pixel
        // data.
        val raw = BitmapFactory.decodeFile(path, opts) ?: return null

        // An unreadable EXIF block counts as no rotation, and any other orientation value, flips
        // included, also maps to 0.
        val rotation = try {
            val exif = ExifInterface(path)
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (e: Exception) {
            0f
        }
        // Computed from the decoded size: the 3000-pixel case decodes to 1500 wide, so scale is
        // 1000/1500, about 0.667, giving 1000x667.
        val scale = min(1f, maxDim.toFloat() / max(raw.width, raw.height))
        // The tolerance treats float rounding near 1 as no scaling, and in that case the decoded
        // bitmap is returned without copying.
        if (rotation == 0f && scale >= 0.999f) return raw

        // Scaling is applied before rotation; a 90 or 270 rotation swaps width and height, and
        // createBitmap shifts the result back to the origin.
        val matrix = Matrix().apply {
            if (scale < 0.999f) postScale(scale, scale)
            if (rotation != 0f) postRotate(rotation)
        }
        // filter true smooths the result when scaling. createBitmap can return the same instance
        // for an identity matrix, which is why the next line compares before recycling.
        val out = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
        if (out != raw) raw.recycle()
        return out
    }

    /**
     * React Native calls this when the module's instance is torn down.
     */
    override fun invalidate() {
        super.invalidate()
        // shutdown lets jobs already queued run to completion and doesn't interrupt them, so the
        // detectors and recognizer are closed by the worker's last job, after those.
        worker.execute {
            // Touching each lazy property here creates any client that was never used, so that it
            // can be closed.
            try { fastFaceDetector.close() } catch (e: Exception) {}
            try { accurateFaceDetector.close() } catch (e: Exception) {}
            try { textRecognizer.close() } catch (e: Exception) {}
        }
        // Stops the executor from taking new jobs; the close job queued above is the last one to
        // run.
        worker.shutdown()
    }
}

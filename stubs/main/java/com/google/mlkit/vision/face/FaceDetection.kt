// Stand-in for ML Kit face detection (com.google.mlkit, not served by any registry reached here):
// only the members that the app calls. No face model can be had here, so the detector is a plain
// one computed from the pixels: the pixels that differ clearly from the top-left pixel's colour
// make one face, its bounding box the box of those pixels. Angles are 0 and no classification
// probabilities are computed.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.max

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

class FaceDetectorOptions private constructor(
    val minFaceSize: Float,
    val trackingEnabled: Boolean,
) {
    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_NONE = 1
        const val CONTOUR_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }

    class Builder {
        private var minFaceSize = 0.1f
        private var tracking = false

        /**
         * These four setters ignore their argument and return the builder unchanged, so modes
         * change nothing in this stub, whereas in ML Kit they select speed, classification,
         * landmarks and contours.
         */
        fun setPerformanceMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setContourMode(mode: Int) = this
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
        fun enableTracking() = apply { tracking = true }
        fun build() = FaceDetectorOptions(minFaceSize, tracking)
    }
}

class Face(
    val boundingBox: Rect,
    val trackingId: Int?,
) {
    val headEulerAngleX: Float = 0f
    val headEulerAngleY: Float = 0f
    val headEulerAngleZ: Float = 0f
    val leftEyeOpenProbability: Float? = null
    val rightEyeOpenProbability: Float? = null
    val smilingProbability: Float? = null
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) {
    private val executor = Executors.newSingleThreadExecutor()
    private val nextTrackingId = AtomicInteger(1)

    fun process(image: InputImage): Task<List<Face>> = Tasks.call(executor) { detect(image) }

    fun close() = executor.shutdown()

    private fun detect(image: InputImage): List<Face> {
        val bitmap = image.bitmap
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val reference = pixels[0]
        var left = w
        var top = h
        var right = -1
        var bottom = -1
        for (y in 0 until h) {
            for (x in 0 until w) {
                if (differs(pixels[y * w + x], reference)) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    if (y > bottom) bottom = y
                }
            }
        }
        if (right < 0) return emptyList()
        val box = Rect(left, top, right + 1, bottom + 1)
        // Here the box's longer side must reach minFaceSize times the image's longer side, which
        // is 120 pixels for 0.1 of 1200×800. ML Kit instead relates head width to image width.
        if (max(box.width(), box.height()) < options.minFaceSize * max(w, h)) return emptyList()
        val id = if (options.trackingEnabled) nextTrackingId.getAndIncrement() else null
        return listOf(Face(box, id))
    }

    /** Beyond JPEG noise: some channel differs by more than a fifth of its range. */
    private fun differs(a: Int, b: Int): Boolean =
        abs((a shr 16 and 0xff) - (b shr 16 and 0xff)) > NOISE ||
            abs((a shr 8 and 0xff) - (b shr 8 and 0xff)) > NOISE ||
            abs((a and 0xff) - (b and 0xff)) > NOISE

    private companion object {
        const val NOISE = 51
    }
}

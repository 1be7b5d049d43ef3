// Stand-in for ML Kit (com.google.mlkit, not served by any registry reached here): only the members
// that the app calls. An image handed to a detector: a bitmap and its rotation in degrees.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage =
            InputImage(bitmap, rotationDegrees)
    }
}

/*
 * These tests run PGVisionModule on real pixels, since NATIVE graphics mode makes bitmaps, JPEG
 * and pixel reads work. The image helper paints a white canvas, draws on it, writes a JPEG at
 * quality 90 and then sets the EXIF orientation. Results are checked in upright coordinates. Face
 * detection here goes through the FaceDetection detector in stubs, which reports the box of the
 * pixels that stand out from the background.
 */
package com.garsavan.mobile.vision

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.facebook.react.bridge.BridgeReactContext
import com.garsavan.mobile.host.JsPromise
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PGVisionModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = PGVisionModule(BridgeReactContext(app))

    private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block).await()

    private fun image(name: String, width: Int, height: Int, orientation: Int, draw: (Canvas) -> Unit): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.WHITE) }.also(draw)
        val file = File(app.filesDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The orientation is written after compress and saved back into the file.
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            saveAttributes()
        }
        return file
    }

    /**
     * Allows 4 pixels either way for JPEG blurring at the rectangle's edges.
     */
    private fun near(expected: Int, actual: Any?) =
        assertEquals(expected.toDouble(), (actual as Number).toDouble(), 4.0)

    @Test
    fun detectFacesReportsTheDarkRectangleUpright() {
        val file = image("face.jpg", 1200, 800, ExifInterface.ORIENTATION_ROTATE_90) {
            // The grey rectangle covers x 100 to 400 and y 200 to 500 in the 1200×800 stored
            // image.
            it.drawRect(100f, 200f, 400f, 500f, Paint().apply { color = Color.DKGRAY })
        }
        val result = call { module.detectFaces(file.path, 1200.0, it) }.map()
        assertEquals(800, (result["imageWidth"] as Number).toInt())
        assertEquals(1200, (result["imageHeight"] as Number).toInt())
        val face = (result["faces"] as List<*>).single() as Map<*, *>
        // Turned 90 degrees clockwise, x = 800 - y and y = x.
        near(300, face["x"])
        near(100, face["y"])
        near(300, face["width"])
        near(300, face["height"])
        // smiling is null because no smiling probability is computed.
        assertEquals(null, face["smiling"])
        // A file that does not exist rejects with DECODE_FAILED.
        assertEquals("DECODE_FAILED", call { module.detectFaces(File(app.filesDir, "none.jpg").path, 1200.0, it) }.code)
        // A job still queued when a reload invalidates the module completes.
        val queued = JsPromise().also { module.detectFaces(file.path, 1200.0, it) }
        module.invalidate()
        assertEquals(1, (queued.await().map()["faces"] as List<*>).size)
    }

    @Test
    fun recognizeTextReadsTwoPrintedLines() {
        val paint = Paint().apply {
            color = Color.BLACK
            textSize = 64f
            isAntiAlias = true
        }
        val file = image("text.jpg", 1000, 400, ExifInterface.ORIENTATION_NORMAL) {
            it.drawText("HELLO WORLD", 60f, 140f, paint)
            it.drawText("TICKET 2026", 60f, 300f, paint)
        }
        val result = call { module.recognizeText(file.path, 1000.0, it) }.map()
        val text = result["text"] as String
        assertTrue(text, text.contains("HELLO WORLD") && text.contains("TICKET 2026"))
        val lines = result["lines"] as List<*>
        assertEquals(2, lines.size)
        // The second line has a larger y, so lines come out top to bottom.
        assertTrue((lines[1] as Map<*, *>)["y"] as Double > (lines[0] as Map<*, *>)["y"] as Double)
    }

    @Test
    fun resizeJpegWritesAnUprightJpegInTheUploadCache() {
        val file = image("big.jpg", 3000, 2000, ExifInterface.ORIENTATION_ROTATE_90) {}
        // Rotated upright, 3000×2000 becomes 2000×3000. Scaling the longer side to 1000 gives 2000
        // × 1000 / 3000 = 666.7, rounded to 667.
        val result = call { module.resizeJpeg(file.path, 1000.0, 80.0, it) }.map()
        val out = File(result["path"] as String)
        // The output goes to the pg-upload folder under cacheDir.
        assertEquals(File(app.cacheDir, "pg-upload"), out.parentFile)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(out.path, bounds)
        assertEquals(listOf(667, 1000), listOf(bounds.outWidth, bounds.outHeight))
        assertEquals(listOf(667.0, 1000.0), listOf(result["width"], result["height"]))
        // bytes equals the written file's length, as a double.
        assertEquals(out.length().toDouble(), result["bytes"])
    }

    @Test
    fun deleteCacheFileDeletesOnlyUnderTheCacheDirs() {
        val cached = File(app.cacheDir, "my photo.jpg").apply { writeText("x") }
        // A file URI is accepted and its escaped space is decoded to the real name.
        assertEquals(true, call { module.deleteCacheFile(Uri.fromFile(cached).toString(), it) }.result())
        assertFalse(cached.exists())
        val plain = File(app.cacheDir, "plain.jpg").apply { writeText("x") }
        assertEquals(true, call { module.deleteCacheFile(plain.path, it) }.result())
        val outside = File(app.filesDir, "keep.jpg").apply { writeText("x") }
        // A file under filesDir resolves false rather than rejecting, and the file is kept.
        assertEquals(false, call { module.deleteCacheFile(outside.path, it) }.result())
        assertTrue(outside.exists())
    }
}

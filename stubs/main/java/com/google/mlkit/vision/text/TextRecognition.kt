// Stand-in for ML Kit text recognition (com.google.mlkit, not served by any registry reached here):
// only the members that the app calls. The recognizer hands the bitmap to Debian's tesseract
// (English) and builds the blocks and lines, with their boxes, from its TSV output.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class Text(val text: String, val textBlocks: List<TextBlock>) {
    /**
     * Only lines are kept, each with text and box; ML Kit's blocks and lines also give corner
     * points, and blocks their own text and box.
     */
    class TextBlock(val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?)
}

class TextRecognizer internal constructor() {
    private val executor = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> = Tasks.call(executor) { recognize(image.bitmap) }

    fun close() = executor.shutdown()

    private fun recognize(bitmap: Bitmap): Text {
        val dir = Files.createTempDirectory("pg-ocr").toFile()
        try {
            val png = File(dir, "image.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", "eng", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val tsv = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IOException("tesseract failed")
            return parse(tsv)
        } finally {
            dir.deleteRecursively()
        }
    }

    /** Word rows (level 5) grouped into lines by block, paragraph and line number, lines into blocks. */
    private fun parse(tsv: String): Text {
        val lineWords = LinkedHashMap<Triple<Int, Int, Int>, MutableList<Pair<String, Rect>>>()
        for (row in tsv.lineSequence().drop(1)) {
            val cols = row.split('\t')
            if (cols.size < 12 || cols[0] != "5" || cols[11].isBlank()) continue
            val (left, top, width, height) = cols.subList(6, 10).map { it.toInt() }
            val key = Triple(cols[2].toInt(), cols[3].toInt(), cols[4].toInt())
            lineWords.getOrPut(key) { mutableListOf() }
                .add(cols[11].trim() to Rect(left, top, left + width, top + height))
        }
        val blocks = lineWords.entries.groupBy({ it.key.first }) { (_, words) ->
            Text.Line(words.joinToString(" ") { it.first }, union(words.map { it.second }))
        }.values.map { Text.TextBlock(it) }
        return Text(blocks.flatMap { it.lines }.joinToString("\n") { it.text }, blocks)
    }

    private fun union(boxes: List<Rect>): Rect = Rect(boxes.first()).apply { boxes.forEach { union(it) } }
}

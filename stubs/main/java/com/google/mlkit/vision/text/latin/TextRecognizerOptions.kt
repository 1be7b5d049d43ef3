// Stand-in for ML Kit's Latin text recognizer options (com.google.mlkit, not served by any registry
// reached here): only the member that the app calls.
package com.google.mlkit.vision.text.latin

/**
 * There is no Builder here, unlike in ML Kit's class.
 */
class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}

/*
 * Turns the first plane of an RGBA-style Image into a bitmap and runs ML Kit Latin text
 * recognition on it, blocking until the result arrives. The display's current rotation is passed
 * as the image's rotation. findTextBlockAt then hit-tests the returned Text.
 */
package app.ocr

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.util.SparseIntArray
import android.view.Surface
import android.view.WindowManager
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

fun Context.recognizeText(image: Image): Text {
    val planes = image.planes
    val buffer = planes[0].buffer
    val pixStride = planes[0].pixelStride
    val rowStride = planes[0].rowStride
    // Padding is counted in bytes at the end of each row. For example, width 100, pixStride 4 and
    // rowStride 416 give 16.
    val rowPadding = rowStride - pixStride * image.width

    // Widening by padding/pixStride makes one bitmap row equal one buffer row. With the example
    // above, the width is 100 + 16/4 = 104, so the padding shows up as extra columns on the right.
    val bitmapWidth = image.width + rowPadding / pixStride
    val bitmapHeight = image.height

    val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
    bitmap.copyPixelsFromBuffer(buffer)

    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val orientations = SparseIntArray()
    orientations.append(Surface.ROTATION_0, 0)
    orientations.append(Surface.ROTATION_90, 90)
    orientations.append(Surface.ROTATION_180, 180)
    orientations.append(Surface.ROTATION_270, 270)

    val inputImage =
        InputImage.fromBitmap(bitmap, orientations.get(wm.defaultDisplay.rotation))
    val textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    try {
        // Tasks.await blocks the calling thread and throws if called on the main thread.
        return Tasks.await(textRecognizer.process(inputImage))
    } finally {
        textRecognizer.close()
        bitmap.recycle()
        // The caller's image is closed here, also when recognition fails, and must not be reused.
        image.close()
    }
}

fun Text.findTextBlockAt(x: Int, y: Int): Text.TextBlock? {
    // The list is walked from the end, so where boxes overlap the later block wins.
    for (block in textBlocks.reversed()) {
        // Blocks without a bounding box never match.
        if (block.boundingBox?.contains(x, y) == true) {
            return block
        }
    }
    return null
}

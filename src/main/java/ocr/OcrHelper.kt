/*
 * Turns a captured Image into a bitmap, then runs ML Kit Latin text recognition on it and waits
 * for the result. It also finds the recognized block under a touch point. recognizeText blocks in
 * Tasks.await, which may not be called on the main thread. It frees the recognizer and bitmap and
 * closes the image, whatever the outcome.
 */
package ocr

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
    val pixelStride = planes[0].pixelStride
    val rowStride = planes[0].rowStride
    // With width 1080, pixelStride 4 and rowStride 4352, rowPadding is 32 bytes. The bitmap is
    // then 1088 pixels wide, so its size matches the buffer that copyPixelsFromBuffer reads.
    val rowPadding = rowStride - pixelStride * image.width

    // create bitmap
    val bmp = Bitmap.createBitmap(image.width + rowPadding / pixelStride, image.height, Bitmap.Config.ARGB_8888)
    bmp.copyPixelsFromBuffer(buffer)

    // OCR
    val manager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val orientations = SparseIntArray()

    orientations.append(Surface.ROTATION_0, 0)
    orientations.append(Surface.ROTATION_90, 90)
    orientations.append(Surface.ROTATION_180, 180)
    orientations.append(Surface.ROTATION_270, 270)

    val display = manager.defaultDisplay
    // The display's rotation constant is mapped to degrees, which InputImage takes as the image
    // rotation.
    val rotation: Int = orientations[display.rotation]


    val inputImage = InputImage.fromBitmap(bmp, rotation)
    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    try {
        return Tasks.await(recognizer.process(inputImage))
    } finally {
        // 释放
        recognizer.close()
        bmp.recycle()
        // The image is closed here, also when recognition fails, so callers must not use it
        // afterwards.
        image.close()
    }
}

fun Text.findTextBlockAt(touchX: Int, touchY: Int): Text.TextBlock? {
    // Blocks are scanned from last to first, so the later block wins where boxes overlap. Blocks
    // without a box are skipped, and null is returned when no box contains the point.
    for (block in textBlocks.asReversed()) {
        block.boundingBox?.let { rect ->
            if (rect.contains(touchX, touchY)) { return block }
        }
    }
    return null
}

/*
 * Screen measures in pixels from the default display's real size, which includes system bars, plus
 * an orientation test read from the current configuration.
 */
package util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.view.WindowManager

object ScreenUtils {
    @Suppress("DEPRECATION")
    private fun realSize(context: Context) = Point().also {
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(it)
    }

    /**
     * Each width or height call queries the display again, so the values follow rotation.
     */
    fun getScreenWidth(context: Context): Int = realSize(context).x

    fun getScreenHeight(context: Context): Int = realSize(context).y

    fun isLandscape(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

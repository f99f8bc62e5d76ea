/*
 * Shows a full-screen system overlay holding a cached loading view, whose animated child slides
 * endlessly down the screen, and removes it again. showLoadingOverlay adds the view only when it
 * has no parent, so repeated calls never add it twice. hideLoadingOverlay clears the view's tag,
 * cancels the stored animator and removes the view if it is attached. The cached view and the
 * animator are file-level state shared by both functions.
 */
package app.overlay

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import com.cylerex.overlay.R

/**
 * Inflated once and reused by every later show and hide, so its parent tells whether the overlay
 * is currently attached.
 */
@SuppressLint("StaticFieldLeak")
private var cacheLoadView: View? = null

/** The running animation of the shown overlay; hide cancels it. */
private var loadAnimator: Animator? = null

/**
 * The themed wrapper is built on every call but used only when nothing is cached yet, so the first
 * context passed decides the inflated view.
 */
private fun getLoadView(context: Context): View {
  val themeId = com.cylerex.translate.language.R.style.Theme_MaterialComponents
  val themedContext = ContextThemeWrapper(context, themeId)
  return cacheLoadView ?: LayoutInflater.from(themedContext)
    .inflate(R.layout.mp_layout_loading, null)
    .apply { cacheLoadView = this }
}

@Suppress("DEPRECATION")
fun Context.showLoadingOverlay() {
  val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
  // System overlay window type; TYPE_PHONE is no longer allowed from Android O on
  val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
  } else {
    WindowManager.LayoutParams.TYPE_PHONE
  }
  // This constructor sets only type, flags and format; width and height keep their match-parent
  // default, so the overlay covers the screen.
  val param: WindowManager.LayoutParams = WindowManager.LayoutParams(
    type,
    (WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL), PixelFormat.TRANSLUCENT
  )
  param.x = 0
  param.y = 0
  try {
    // A null parent means the view is not attached, which stops a second addView of the same view
    // while it is shown.
    if (getLoadView(this@showLoadingOverlay).parent == null) {
      windowManager.addView(getLoadView(this@showLoadingOverlay), param)
      val view = getLoadView(this@showLoadingOverlay).findViewById<View>(R.id.mp_animation_view)
      val height = applicationContext.resources.displayMetrics.heightPixels.toFloat()
      // For example, on a 2000 px tall screen the child moves from -400 to 2000, that is 2400 px
      // in 2000 ms, then restarts at -400.
      ObjectAnimator.ofFloat(view, "translationY", -400F, height).apply {
        repeatMode = ValueAnimator.RESTART
        repeatCount = ValueAnimator.INFINITE
        duration = 2000L
        interpolator = LinearInterpolator()
        loadAnimator = this
        start()
        addListener(object : Animator.AnimatorListener {
          override fun onAnimationStart(animation: Animator) {

          }

          override fun onAnimationEnd(animation: Animator) {

          }

          override fun onAnimationCancel(animation: Animator) {

          }

          // On each restart the overlay hides itself if any non-null tag is stored under this id.
          override fun onAnimationRepeat(animation: Animator) {
            if (getLoadView(this@showLoadingOverlay).getTag(R.id.mp_animation_view) != null) {
              hideLoadingOverlay()
            }
          }

        })
      }
    }
  } catch (e: Exception) {
    e.printStackTrace()
    this.hideLoadingOverlay()
  }
}

@Suppress("DEPRECATION")
fun Context.hideLoadingOverlay() {
  try {
    // Hide may run when nothing is shown; it then only clears the tag and cancels nothing.
    getLoadView(this@hideLoadingOverlay).setTag(R.id.mp_animation_view, null)
    loadAnimator?.cancel()
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // The parent check keeps removal to an attached view, since removing a view the window manager
    // does not hold throws.
    if (getLoadView(this@hideLoadingOverlay).parent != null)
      windowManager.removeViewImmediate(getLoadView(this@hideLoadingOverlay))
  } catch (e: Exception) {
    e.printStackTrace()
  }
}

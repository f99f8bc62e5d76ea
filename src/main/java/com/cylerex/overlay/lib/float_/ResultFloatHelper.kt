/*
 * Builds a plain vertical LinearLayout at run time and adds it to the WindowManager as an
 * application-overlay window. It has a label row first, then one clickable row per language. A
 * single shared instance keeps at most one such view in floatView: show always removes the
 * previous one first, and hide removes the view and forgets it.
 */
package com.cylerex.overlay.lib.float_

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import language.LanguageCodes

/**
 * The result float: an overlay window with the source and target labels and the languages to
 * pick; a pick hands its code to the callback.
 */
class ResultFloatHelper private constructor() {
    private var floatView: View? = null

    fun show(context: Context, srcLabel: String?, dstLabel: String?, callback: ILanguageSelectedCallback) {
        // Removing first means that repeated show calls replace the float instead of stacking
        // windows.
        hide()
        val view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            // A null label shows as empty, so (null, "French") gives " → French".
            addView(TextView(context).apply { text = "${srcLabel.orEmpty()} → ${dstLabel.orEmpty()}" })
            // Rows follow insertion order, English first, because languages is a linkedMapOf.
            for ((code, label) in LanguageCodes.languages) {
                addView(TextView(context).apply {
                    text = label
                    setOnClickListener { callback.onSelected(code) }
                })
            }
        }
        // FLAG_NOT_FOCUSABLE leaves key input with the window underneath, and the overlay type
        // needs the draw-over-apps permission.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, params)
        floatView = view
    }

    fun hide() {
        val view = floatView ?: return
        // The field is cleared before removal, so it never points at a detached view and a second
        // hide is a no-op.
        floatView = null
        (view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeViewImmediate(view)
    }

    companion object {
        /**
         * Eager single instance: the private constructor makes getInstance the only way to reach
         * it, so all callers share one floatView.
         */
        private val instance = ResultFloatHelper()

        fun getInstance() = instance
    }
}

/*
 * Hands back-key handling to a lambda set by its owner, and all other keys go through normal
 * FrameLayout dispatch.
 */
package com.cylerex.overlay.view.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout

class BaseOverlayView : FrameLayout {
    var setOnBackClickListener: (() -> Boolean)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // No check of the key action is made, so a back press delivers both its down and up events
        // to the listener.
        if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
            // When a listener is set, its result is returned as is and super is skipped, even when
            // it returns false. Normal dispatch runs only when no listener is set.
            return setOnBackClickListener?.invoke() ?: super.dispatchKeyEvent(event)
        }
        return super.dispatchKeyEvent(event)
    }
}

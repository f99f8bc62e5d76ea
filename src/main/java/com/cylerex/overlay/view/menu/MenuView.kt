/*
 * Keeps a full-screen overlay window and its floating_menu child laid out after configuration
 * changes. The view registers configReceiver when attached and unregisters it when detached, so
 * layout updates run only while the view is attached. On each ACTION_CONFIGURATION_CHANGED
 * broadcast, it reads the screen size from ScreenUtils and writes it into the window's layout
 * params. It then pushes those params to the WindowManager and positions the menu from the same
 * width and height.
 */
package com.cylerex.overlay.view.menu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import com.cylerex.overlay.R

import util.ScreenUtils

class MenuView : FrameLayout {
    companion object {
        var lastRotation = 0
    }

    var setOnBackClickListener: (() -> Boolean)? = null
    /**
     * Only ACTION_CONFIGURATION_CHANGED leads to any work; the other registered action reaches the
     * empty branch.
     */
    val configReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_CONFIGURATION_CHANGED -> {
                    onScreenRotationChanged()
                }
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                }
                else -> {}
            }
        }
    }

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

    /**
     * The !! throws if no child has the id floating_menu. Nothing changes unless the view was
     * added with WindowManager.LayoutParams.
     */
    private fun onScreenRotationChanged() {
        val floatingMenu = findViewById<View>(R.id.floating_menu)!!
        val layoutParams = this@MenuView.layoutParams as? WindowManager.LayoutParams
        if (layoutParams != null) {
            val screenWidth: Int = ScreenUtils.getScreenWidth(context)
            val screenHeight: Int = ScreenUtils.getScreenHeight(context)
            val isLandScape = ScreenUtils.isLandscape(context)
            layoutParams.width = screenWidth
            layoutParams.height = screenHeight
            // From API 30 in landscape, the reported width and height are swapped, so 1080 by 2400
            // becomes a 2400-wide, 1080-high window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (isLandScape) {
                    layoutParams.width = screenHeight
                    layoutParams.height = screenWidth
                }
            }
            // Any exception from updateViewLayout is printed, and the menu is still repositioned
            // from the new params.
            try{
                val wm =
                    context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                wm.updateViewLayout(this@MenuView, layoutParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val menuSize = resources.getDimension(R.dimen.dp276).toInt()
            // The menu is centred across the width and placed a third of the free space down. With
            // width 1080, height 2400 and menuSize 828, x is 126 and y is 524.
            val x = (layoutParams.width - menuSize) / 2f
            val y = (layoutParams.height - menuSize) / 3f
            floatingMenu.x = x
            floatingMenu.y = y
        }
    }
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Only logs; the layout work is done by configReceiver.
        println("MenuView#onConfigurationChanged")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_CONFIGURATION_CHANGED)
            addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        }
        // Each attach registers once and each detach unregisters once, so the two calls must stay
        // paired.
        context.registerReceiver(configReceiver, filter)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        context.unregisterReceiver(configReceiver)
    }
}

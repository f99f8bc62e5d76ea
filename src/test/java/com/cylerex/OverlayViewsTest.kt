/*
 * Robolectric checks of overlay views and helpers. They cover the loading overlay's single
 * instance, animation and timed removal, and MenuView re-centring its menu after a configuration
 * broadcast. They also cover BaseOverlayView's back-key routing, FloatingService's manifest entry
 * and binder, and two copies of findTextBlockAt over ML Kit text blocks. Windows are inspected
 * through the window manager's shadow, which lists the views currently added.
 */
package com.cylerex

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import app.overlay.hideLoadingOverlay
import app.overlay.showLoadingOverlay
import com.cylerex.overlay.R
import com.cylerex.overlay.service.FloatingService
import com.cylerex.overlay.view.menu.MenuView
import com.cylerex.overlay.view.overlay.BaseOverlayView
import com.google.mlkit.vision.text.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import app.ocr.findTextBlockAt as appFindTextBlockAt
import ocr.findTextBlockAt as ocrFindTextBlockAt

@RunWith(RobolectricTestRunner::class)
class OverlayViewsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * Loading overlays are the added views that contain the animation bar, so other windows in the
     * shadow's list are ignored.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views
        .filter { it.findViewById<View>(R.id.mp_animation_view) != null }

    @Test
    fun loadingOverlayShowsOnceMovesAndHides() {
        app.showLoadingOverlay()
        // A second show while one overlay is on screen adds nothing.
        app.showLoadingOverlay()
        assertEquals(1, overlays().size)
        val bar = overlays()[0].findViewById<View>(R.id.mp_animation_view)!!
        // After 500 ms of main-looper time, the bar's translationY is expected to be greater than
        // -400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(bar.translationY > -400f)
        app.hideLoadingOverlay()
        assertTrue(overlays().isEmpty())
        // A quick show and hide, followed by 500 ms, leaves the bar read earlier back at -400.
        app.showLoadingOverlay()
        app.hideLoadingOverlay()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(-400f, bar.translationY)

        app.showLoadingOverlay()
        // With this tag set to true on the overlay, the overlay is expected to be gone 2100 ms
        // later without a hide call.
        overlays()[0].setTag(R.id.mp_animation_view, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun menuViewRecentresItsMenuOnConfigurationChange() {
        // A MenuView with a floating_menu child is attached to the window manager, so it can
        // receive the configuration broadcast.
        val menu = MenuView(app)
        val child = View(app).apply { id = R.id.floating_menu }
        menu.addView(child)
        windowManager.addView(menu, WindowManager.LayoutParams())
        shadowOf(Looper.getMainLooper()).idle()
        app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        val size = app.resources.getDimension(R.dimen.dp276).toInt()
        val metrics = app.resources.displayMetrics
        // Expected position: centred horizontally and one third down; for example, width 320,
        // height 470 and size 276 pixels give x 22 and y about 64.67.
        assertEquals((metrics.widthPixels - size) / 2f, child.x)
        assertEquals((metrics.heightPixels - size) / 3f, child.y)
        windowManager.removeView(menu)
    }

    @Test
    fun backGoesToTheListenerElseNormalDispatch() {
        val view = BaseOverlayView(app)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // Without a listener, a back press is not consumed.
        assertFalse(view.dispatchKeyEvent(back))
        var calls = 0
        view.setOnBackClickListener = { calls++; true }
        assertTrue(view.dispatchKeyEvent(back))
        // With a listener, both the down and the up back events go to it and are consumed, giving
        // two calls, while other keys still dispatch normally.
        assertTrue(view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        assertFalse(view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        assertEquals(2, calls)
    }

    @Test
    fun floatingServiceIsDeclaredAndHandsABinder() {
        // getServiceInfo throws when the manifest does not declare the service, so a non-null
        // result confirms the declaration.
        assertNotNull(app.packageManager.getServiceInfo(ComponentName(app, FloatingService::class.java), 0))
        assertNotNull(Robolectric.buildService(FloatingService::class.java).create().get().onBind(Intent()))
    }

    @Test
    fun findTextBlockAtReturnsTheLastBlockHoldingThePoint() {
        // Builds blocks with only text and a bounding box, leaving the other fields empty.
        fun block(text: String, box: Rect) = Text.TextBlock(text, box, emptyList<Point>(), "und", null, emptyList<Text.Line>())
        // The two boxes overlap on 50 to 100 in both axes.
        val text = Text("a b", listOf(block("a", Rect(0, 0, 100, 100)), block("b", Rect(50, 50, 150, 150))))
        // Each lambda calls one of the two imported findTextBlockAt functions, so both are checked
        // the same way.
        for (find in listOf<Text.(Int, Int) -> Text.TextBlock?>({ x, y -> appFindTextBlockAt(x, y) }, { x, y -> ocrFindTextBlockAt(x, y) })) {
            assertEquals("a", text.find(10, 10)!!.text)
            // The point (75, 75) lies in both boxes, and b, the later block, is expected.
            assertEquals("b", text.find(75, 75)!!.text)
            // A point outside every box gives null.
            assertNull(text.find(200, 200))
        }
    }
}

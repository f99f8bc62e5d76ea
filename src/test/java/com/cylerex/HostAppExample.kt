/*
 * Walks the whole flow once and prints what it sees instead of asserting. It covers the user's
 * grants, a window with three texts, and the host's init and start. It then covers the service
 * reading the window, MultiTranslateActivity launched from the captured intent, and the float's
 * texts. A compose rule without its own activity attaches to the activity that ActivityScenario
 * launches, so its semantics tree can be queried.
 */
package com.cylerex

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cylerex.media.projection.ui.MultiTranslateActivity
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.service.AccessService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import ui.compose.LanguagePair

/**
 * The start: an embedding app's part under Robolectric, which plays Android and the device user.
 * Not part of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {
    /**
     * createEmptyComposeRule launches nothing itself; it works on the compose content of the
     * activity that the test starts later.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The device user grants the overlay permission and enables the accessibility service.
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, AccessService::class.java).flattenToString())
        // Built without a start intent, because the start from startGlobalTranslate is handed over
        // by hand below.
        val service = Robolectric.buildService(AccessService::class.java).create().get()
        // The window in front shows a few texts.
        val root = AccessibilityNodeInfo.obtain()
        for (text in listOf("Good morning", "Open settings", "Share")) {
            shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { this.text = text })
        }
        shadowOf(service).setRootInActiveWindow(root)

        // The embedding app's part.
        GlobalTranslateApi.init("demo-key", "demo-secret") { code, msg -> println("callback: $code $msg") }
        // The null source is passed through; only the target is fixed to fr.
        GlobalTranslateApi.setLanguageTag(null, "fr")
        // Prints true, since the setting above lists this AccessService and init has run.
        println("accessibility enabled: ${GlobalTranslateApi.isAccessibilityEnabled(app)}")
        GlobalTranslateApi.startGlobalTranslate(app)

        // Android delivers the start to the running service, then opens the screen it asks for.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        var screen: Intent? = null
        idleUntil { shadowOf(app).nextStartedActivity?.also { screen = it } != null }
        lateinit var activity: MultiTranslateActivity
        // The activity instance is kept so the float's texts can be read from it.
        ActivityScenario.launch<MultiTranslateActivity>(screen!!).onActivity { activity = it }
        val nodes = screen!!.getParcelableArrayListExtra("nodes", LanguagePair::class.java)!!
        // Waits up to 5000 ms until the last node's translation appears in the semantics tree,
        // that is, until the list has been composed.
        compose.waitUntil(5000) { compose.onAllNodesWithText(nodes.last().translation!!).fetchSemanticsNodes().isNotEmpty() }
        idleUntil { floatTexts(activity) != null }
        println("MultiTranslateActivity shows:")
        for (node in nodes) {
            val shown = compose.onAllNodesWithText(node.translation!!).fetchSemanticsNodes().isNotEmpty()
            // A translation absent from the semantics tree, such as a row the LazyColumn has not
            // composed, is marked not shown.
            println("  ${node.text} -> ${node.translation}" + if (shown) "" else " (not shown)")
        }
        val float = floatTexts(activity)!!
        // float[0] is printed as the label row and the rest as languages, matching the row order
        // in ResultFloatHelper.
        println("float: ${float[0]}; languages: ${float.drop(1).joinToString()}")
    }
}

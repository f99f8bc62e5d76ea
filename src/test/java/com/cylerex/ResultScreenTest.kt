/*
 * Robolectric and Compose tests for MultiTranslateActivity and its result float, plus the
 * accessibility service's window-change relay. The stub engine turns each LanguagePair's text into
 * "[target] text", and the tests read the float's rows straight from the shadow window manager.
 * setUp clears the SDK singletons and any float left over from the last test, then sets German to
 * French as the language pair. Most tests open the screen and wait for the float before acting on
 * it.
 */
package com.cylerex

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.events.RelayBus
import com.cylerex.media.projection.ui.MultiTranslateActivity
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.lib.float_.ResultFloatHelper
import com.cylerex.overlay.service.AccessService
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import ui.compose.LanguagePair
import ui.compose.showFloatLanguages

/** The rows of the result float, when it is shown. */
fun floatViews(context: Context): List<TextView>? =
    Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .views.filterIsInstance<LinearLayout>().lastOrNull()
        ?.let { float -> (0 until float.childCount).map { float.getChildAt(it) as TextView } }

/**
 * Gives null when no LinearLayout has been added to the window manager, which the tests use as the
 * sign that the float is not shown.
 */
fun floatTexts(context: Context): List<String>? = floatViews(context)?.map { it.text.toString() }

@RunWith(RobolectricTestRunner::class)
class ResultScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Two German-to-French pairs, which the stub engine translates to "[fr] Hallo" and "[fr]
     * Welt".
     */
    private val nodes = arrayListOf(
        LanguagePair("Hallo", "[fr] Hallo", "de", "fr"),
        LanguagePair("Welt", "[fr] Welt", "de", "fr")
    )

    @Before
    fun setUp() {
        resetSdk()
        // The float helper is a singleton, so a float from an earlier test would otherwise still
        // be attached.
        ResultFloatHelper.getInstance().hide()
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setLanguageTag("de", "fr")
    }

    private lateinit var scenario: ActivityScenario<MultiTranslateActivity>

    private fun open(): MultiTranslateActivity {
        lateinit var activity: MultiTranslateActivity
        // The nodes go in as a parcelable list extra. onActivity captures the instance so callers
        // can inspect it.
        scenario = ActivityScenario.launch<MultiTranslateActivity>(
            Intent(app, MultiTranslateActivity::class.java).putParcelableArrayListExtra("nodes", nodes)
        ).onActivity { activity = it }
        // The float is shown from work posted to the main looper, so the looper is pumped until a
        // row exists.
        idleUntil { floatTexts(activity) != null }
        return activity
    }

    @Test
    fun showsTheTranslationsAndTheFloatAndATapCloses() {
        val activity = open()
        // The translations appear asynchronously, so the test waits up to five seconds for the
        // second one.
        compose.waitUntil(5000) { compose.onAllNodesWithText("[fr] Welt").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("[fr] Hallo").assertExists()
        val float = floatTexts(activity)!!
        // The first row is the pair label, ending with the target language's name.
        assertTrue(float[0].endsWith("French"))
        assertTrue(float.containsAll(listOf("English", "German", "Japanese")))
        compose.onNodeWithText("[fr] Hallo").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun floatLabelsComeFromTheFirstUsablePairElseTheSdkTarget() {
        fun labels(list: ArrayList<LanguagePair>?): String {
            // Only create runs, so the float comes from the explicit showFloatLanguages call and
            // not from nodes in an intent.
            val activity = Robolectric.buildActivity(MultiTranslateActivity::class.java).create().get()
            activity.lifecycleScope.launch { showFloatLanguages(activity, list) }
            idleUntil { floatTexts(activity) != null }
            // Hiding the float afterwards makes the next call's float the only one, since
            // floatViews reads the last LinearLayout.
            return floatTexts(activity)!![0].also { ResultFloatHelper.getInstance().hide() }
        }
        // The first pair's target "xx" is passed over, so the label comes from the second pair, en
        // to ja.
        assertEquals("English → Japanese", labels(arrayListOf(LanguagePair("a", "b", "en", "xx"), LanguagePair("c", "d", "en", "ja"))))
        // With no list, the source part is empty and the target comes from the SDK's "fr" tag set
        // in setUp.
        assertEquals(" → French", labels(null))
    }

    @Test
    fun pickingALanguageStoresItAndTranslatesAgain() {
        // The overlay permission reads as granted for this test.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = open()
        floatViews(activity)!!.first { it.text == "Japanese" }.performClick()
        // Picking Japanese changes only the target, so the source stays "de".
        assertEquals("de" to "ja", GlobalTranslateApi.sourceLanguage to GlobalTranslateApi.targetLanguage)
        assertTrue(activity.isFinishing)
        // generateSequence stops at the first null, so last() is the most recent service started.
        // It throws if no service was started at all.
        val started = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(AccessService.ACTION_NODES_START, started.action)
    }

    @Test
    fun exitBroadcastClosesHidesTheFloatAndSignalsTheFinish() {
        var finished = false
        val manager = LocalBroadcastManager.getInstance(app)
        // The receiver records whether the screen sends the finish broadcast after it has been
        // told to exit.
        manager.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { finished = true }
        }, IntentFilter("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"))
        val activity = open()
        manager.sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
        idleUntil { activity.isFinishing }
        // Closing the scenario destroys the activity, and idling the looper then runs the float
        // removal it posts.
        scenario.close()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(floatTexts(activity))
        assertTrue(finished)
    }

    @Test
    fun windowChangesGoOutOnTheRelayOnTheMainThread() {
        // The SDK starts uninitialised here, so the first event arrives before init.
        resetSdk()
        val got = ArrayList<String>()
        val subscription = RelayBus.subscribe2 {
            // Each entry records the message's what and obj, and whether it was delivered on the
            // main thread.
            got += "${it.what} ${it.obj} ${Looper.myLooper() == Looper.getMainLooper()}"
        }
        // Events sent before the subscription is attached would be lost, so the test waits for an
        // observer on the relay.
        idleUntil { RelayBus.messageRelay.value.hasObservers() }
        val service = Robolectric.buildService(AccessService::class.java).create().get()
        fun event(window: Int) = AccessibilityEvent.obtain().apply { packageName = "com.example"; setWindowId(window) }
        service.onAccessibilityEvent(event(1))
        GlobalTranslateApi.init("key", "secret")
        // Only the change to window 2 and the change to 3 are expected to produce messages. The
        // repeated 2 adds none.
        listOf(2, 2, 3).forEach { service.onAccessibilityEvent(event(it)) }
        idleUntil { got.size >= 2 }
        // The sleep and the extra idle give any late third message time to arrive, so the equality
        // check also proves there are exactly two.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("30 com.example true", "30 com.example true"), got)
        // The service ends up holding the last window id it saw.
        assertEquals(3, service.currentWindowId)
        subscription.dispose()
    }
}

/*
 * Robolectric tests of the SDK entry point GlobalTranslateApi, driven from the application
 * context. They check that init keeps its first key until destroy, and that local checks report
 * error codes through the init callback before any service starts. They also check that
 * AccessService reads the window and opens MultiTranslateActivity with LanguagePair extras, that
 * translateBundle keeps list order, and how a partner overlay service changes the start. Each test
 * begins with resetSdk, and callback codes are gathered in errors, so their order can be asserted.
 */
package com.cylerex

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Parcel
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import app.dispatch.CallbackDispatcher
import app.service.isServiceExported
import com.cylerex.media.projection.ui.MultiTranslateActivity
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.service.AccessService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import partner.PartnerOverlayBinder
import translate.translateBundle
import ui.compose.LanguagePair

@RunWith(RobolectricTestRunner::class)
class GlobalTranslateTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds callback codes in arrival order, so a test can assert which errors fired and in what
     * sequence.
     */
    private val errors = ArrayList<Int>()

    @Before
    fun setUp() = resetSdk()

    /**
     * Drains started-service intents and returns the first one aimed at AccessService, or null
     * when the queue runs out; drained intents are consumed, so a second call sees only later
     * starts.
     */
    private fun nextAccessStart(): Intent? = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component?.className == AccessService::class.java.name }

    /**
     * A node with only text set; a null text gives a node that the text walk skips.
     */
    private fun node(text: String?) = AccessibilityNodeInfo.obtain().apply { this.text = text }

    @Test
    fun initIsKeptUntilDestroyAndLanguagesAreStored() {
        // Before init, the enabled check answers null rather than false.
        assertNull(GlobalTranslateApi.isAccessibilityEnabled(app))
        GlobalTranslateApi.init("k1", "s1") { code, _ -> errors += code }
        // A second init without destroy is ignored, so the key stays k1.
        GlobalTranslateApi.init("k2", "s2")
        assertTrue(GlobalTranslateApi.isInit())
        assertEquals("k1", GlobalTranslateApi.appKey)
        GlobalTranslateApi.setLanguageTag("en", "fr")
        assertEquals("en" to "fr", GlobalTranslateApi.sourceLanguage to GlobalTranslateApi.targetLanguage)
        // After init, with no service listed in the enabled setting, the answer is false; listing
        // this AccessService's flattened name turns it true.
        assertEquals(false, GlobalTranslateApi.isAccessibilityEnabled(app))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, AccessService::class.java).flattenToString())
        assertEquals(true, GlobalTranslateApi.isAccessibilityEnabled(app))
        // destroy clears the init state, so the next init with k2 is accepted.
        GlobalTranslateApi.destroy()
        assertFalse(GlobalTranslateApi.isInit())
        GlobalTranslateApi.init("k2", "s2")
        assertEquals("k2", GlobalTranslateApi.appKey)
    }

    @Test
    fun startReadsTheWindowAndOpensTheResultScreen() {
        GlobalTranslateApi.init("key", "secret") { code, _ -> errors += code }
        GlobalTranslateApi.setLanguageTag("en", "fr")
        // The overlay permission is granted, so the start passes its local checks and queues the
        // AccessService start.
        ShadowSettings.setCanDrawOverlays(true)
        GlobalTranslateApi.startGlobalTranslate(app)
        // startGlobalTranslate only queues a service start, so the test builds the service itself
        // from that intent.
        val start = nextAccessStart()!!
        assertEquals(AccessService.ACTION_NODES_START, start.action)

        val service = Robolectric.buildService(AccessService::class.java, start).create().get()
        val root = node(null)
        shadowOf(root).addChild(node("Hello"))
        shadowOf(root).addChild(node("World"))
        // A root without text and two children, so the collected texts are [Hello, World] in child
        // order.
        shadowOf(service).setRootInActiveWindow(root)
        service.onStartCommand(start, 0, 1)
        var opened: Intent? = null
        // The predicate passed to idleUntil stores the first activity start in opened; that start
        // comes only after the coroutine's IO step returns.
        idleUntil { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
        assertEquals(MultiTranslateActivity::class.java.name, opened!!.component!!.className)
        assertTrue(opened!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val nodes = opened!!.getParcelableArrayListExtra("nodes", LanguagePair::class.java)!!
        assertEquals(listOf("Hello", "World"), nodes.map { it.text })
        // The expected translation puts the target code in brackets before the text, so fr and
        // Hello give [fr] Hello.
        assertEquals(listOf("[fr] Hello", "[fr] World"), nodes.map { it.translation })
        // Both language codes come from setLanguageTag and are copied into every node.
        assertEquals(listOf("en", "fr"), listOf(nodes[0].source, nodes[0].target))
        assertTrue(errors.isEmpty())
    }

    @Test
    fun localChecksReportInOrder() {
        // The empty key is checked first and reports ERROR_CODE_APP_KEY.
        GlobalTranslateApi.init("", "") { code, _ -> errors += code }
        GlobalTranslateApi.startGlobalTranslate(app)
        GlobalTranslateApi.destroy()
        // With a key but an empty secret, the next check reports ERROR_CODE_APP_SECRET.
        GlobalTranslateApi.init("key", "") { code, _ -> errors += code }
        GlobalTranslateApi.startGlobalTranslate(app)
        GlobalTranslateApi.destroy()
        GlobalTranslateApi.init("key", "secret") { code, _ -> errors += code }
        // Valid credentials without overlay permission report the alert-window error, and none of
        // the three attempts queues an AccessService start.
        ShadowSettings.setCanDrawOverlays(false)
        GlobalTranslateApi.startGlobalTranslate(app)
        assertEquals(listOf(GlobalTranslateApi.ERROR_CODE_APP_KEY, GlobalTranslateApi.ERROR_CODE_APP_SECRET,
            GlobalTranslateApi.ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE), errors)
        assertNull(nextAccessStart())
    }

    @Test
    fun noWindowToReadReportsAccessibilityDisabled() {
        GlobalTranslateApi.init("key", "secret") { code, _ -> errors += code }
        // The intent goes straight to the service without startGlobalTranslate, and no root is
        // set, so rootInActiveWindow is null.
        val start = Intent(app, AccessService::class.java).setAction(AccessService.ACTION_NODES_START)
        Robolectric.buildService(AccessService::class.java, start).create().startCommand(0, 1)
        assertEquals(listOf(GlobalTranslateApi.ERROR_CODE_PERMISSION_ACCESSIBILITY_DISABLE), errors)
        // One error and no activity start: the read ends before any translation.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun translateBundleKeepsOrderAndNeedsTextsAndTargets() = runBlocking {
        // No setLanguageTag call here and no sourceLanguages key in the input.
        GlobalTranslateApi.init("sdkKey", "sdkSecret")
        val input = Bundle().apply {
            putStringArrayList("texts", arrayListOf("one", "two"))
            putStringArrayList("targetLanguages", arrayListOf("de", "ja"))
        }
        val out = translateBundle(input, app)
        assertEquals(listOf("one", "two"), out.getStringArrayList("texts"))
        // Absent sources come back as a list of nulls with the same length as texts.
        assertEquals(listOf(null, null), out.getStringArrayList("sourceLanguages"))
        assertEquals(listOf("de", "ja"), out.getStringArrayList("targetLanguages"))
        assertEquals(listOf("[de] one", "[ja] two"), out.getStringArrayList("translations"))
        // The key that was used is read from the end of the last log line tagged MultiTranslate.
        assertTrue(ShadowLog.getLogsForTag("MultiTranslate").last().msg.endsWith("key:sdkKey"))
        // A non-empty shared key replaces the SDK key on the next call, and it stays set for the
        // rest of this test.
        CallbackDispatcher.sharedKey = "shared"
        translateBundle(input, app)
        assertTrue(ShadowLog.getLogsForTag("MultiTranslate").last().msg.endsWith("key:shared"))

        // Without target languages, or with an empty input, the result bundle has no entries.
        input.remove("targetLanguages")
        assertTrue(translateBundle(input, app).isEmpty)
        assertTrue(translateBundle(Bundle(), app).isEmpty)
    }

    /**
     * Installs the partner package with one service entry; the defaults give the named, exported
     * service that isServiceExported accepts.
     */
    private fun installPartner(serviceName: String = "com.cylerex.overlay.aidl.AIDLService", exported: Boolean = true) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PARTNER
            services = arrayOf(ServiceInfo().apply { name = serviceName; packageName = PARTNER; this.exported = exported })
        })
    }

    /**
     * Shared setup: a valid init, overlay permission, the installed partner, and a bind to the
     * partner's overlay action answered by a remote-looking binder; idling the main looper runs
     * the connection callbacks.
     */
    private fun startWithPartner(shown: Boolean) {
        GlobalTranslateApi.init("key", "secret") { code, _ -> errors += code }
        ShadowSettings.setCanDrawOverlays(true)
        installPartner()
        // The shown flag is the overlay state that the partner binder reports through its
        // transactions.
        val binder = PartnerOverlayBinder(shown)
        // Seen from another process: no local interface, so the answer is read through transact.
        val remote = object : Binder() {
            override fun queryLocalInterface(descriptor: String): IInterface? = null
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
                binder.transact(code, data, reply, flags)
        }
        // Intents with the partner package and the action PARTNER.overlay bind to this binder
        // under a fixed component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setPackage(PARTNER).setAction("$PARTNER.overlay"), ComponentName(PARTNER, "Overlay"), remote)
        GlobalTranslateApi.startGlobalTranslate(app)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun partnerShowingTheOverlayStartsNothing() {
        startWithPartner(shown = true)
        GlobalTranslateApi.startGlobalTranslate(app)
        // The second start does not bind again: one connection remains, and no AccessService start
        // is queued while the partner shows its overlay.
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        assertNull(nextAccessStart())
    }

    @Test
    fun partnerNotShowingFallsBackOnce() {
        startWithPartner(shown = false)
        // When the partner reports no overlay, the start falls back to the AccessService start.
        assertEquals(AccessService.ACTION_NODES_START, nextAccessStart()!!.action)
        // A later disconnect must neither queue another fallback start nor report an error.
        shadowOf(app).boundServiceConnections.single().onServiceDisconnected(ComponentName(PARTNER, "Overlay"))
        assertNull(nextAccessStart())
        assertTrue(errors.isEmpty())
    }

    @Test
    fun serviceIsExportedOnlyForTheNamedExportedService() {
        // Without the package the answer is false. Each install that follows changes one condition
        // in turn: no services, a service that is not exported, another service name, then the
        // right exported service.
        assertFalse(app.isServiceExported(PARTNER))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = PARTNER })
        assertFalse(app.isServiceExported(PARTNER))
        installPartner(exported = false)
        assertFalse(app.isServiceExported(PARTNER))
        installPartner(serviceName = "other.Service")
        assertFalse(app.isServiceExported(PARTNER))
        installPartner()
        assertTrue(app.isServiceExported(PARTNER))
    }

    private companion object {
        /**
         * The package name that the partner tests install and bind to.
         */
        const val PARTNER = "com.zaz.translate"
    }
}

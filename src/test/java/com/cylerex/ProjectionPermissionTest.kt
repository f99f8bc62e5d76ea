/*
 * Robolectric tests for the projection permission screen. Tapping OK launches the system
 * screen-capture request. A granted result starts MediaProjectionService with the result code and
 * data, then the screen finishes, and a denial only finishes it. A shadow for
 * MediaProjectionManager records the arguments that reach getMediaProjection, so the last test can
 * check that the service takes the granted result to the manager after going to the foreground.
 */
package com.cylerex

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.cylerex.media.projection.MediaProjectionService
import com.cylerex.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.overlay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog

/** Records what the service asks of MediaProjectionManager; Robolectric has no shadow for it. */
@Implements(MediaProjectionManager::class)
class ShadowProjectionManager {
    /**
     * Returning null means no real projection is built, so the test checks only what the service
     * asked for.
     */
    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? {
        // The pair is kept so the test can compare the result code and the data intent's action.
        asked = resultCode to resultData
        return null
    }

    companion object {
        /**
         * The recorder lives in the companion so the test can read it without reaching the shadow
         * instance. It is not cleared between tests.
         */
        var asked: Pair<Int, Intent>? = null
    }
}

@RunWith(RobolectricTestRunner::class)
class ProjectionPermissionTest {
    @get:Rule
    val compose = createAndroidComposeRule<ProjectionPermissionActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Returns the intent the screen started for a result, which the tests then pass back to
     * receiveResult as the request being answered.
     */
    private fun clickOk(): Intent {
        compose.onNodeWithText("OK").performClick()
        return shadowOf(compose.activity).nextStartedActivityForResult.intent
    }

    @Test
    fun showsTheHintAndOkAsksForScreenCapture() {
        compose.onNodeWithText(app.getString(R.string.projection_permission_hint)).assertExists()
        // The dialog is expected to log a line ending in this event name when it is shown.
        assertTrue(ShadowLog.getLogsForTag("ActivityLogger").any { it.msg.endsWith("Permission_projection_dialog_show") })
        val manager = app.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // filterEquals compares action, data, type, component and categories but not extras, so
        // only the shape of the capture request must match.
        assertTrue(manager.createScreenCaptureIntent().filterEquals(clickOk()))
    }

    @Test
    fun grantStartsTheProjectionService() {
        val request = clickOk()
        val data = Intent("grant")
        // The screen receives the result as if the system dialog had answered with RESULT_OK and
        // this data.
        shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, data)
        val started = shadowOf(app).nextStartedService
        assertEquals(MediaProjectionService::class.java.name, started.component!!.className)
        assertEquals("action_start_media_projection", started.action)
        assertEquals(Activity.RESULT_OK, started.getIntExtra("result_code", 0))
        // The data intent must arrive intact as a parcelable extra, which is why its "grant"
        // action is checked.
        assertEquals("grant", started.getParcelableExtra("data", Intent::class.java)!!.action)
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun denialOnlyFinishes() {
        // A cancelled result with null data must start no service.
        shadowOf(compose.activity).receiveResult(clickOk(), Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    @Config(shadows = [ShadowProjectionManager::class])
    fun serviceGoesToForegroundAndObtainsTheProjection() {
        val data = Intent("grant")
        val start = Intent(app, MediaProjectionService::class.java).setAction("action_start_media_projection")
            .putExtra("result_code", Activity.RESULT_OK).putExtra("data", data)
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1 after onCreate.
        val service = Robolectric.buildService(MediaProjectionService::class.java, start).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // asked is still null if the service never called getMediaProjection, and then the !!
        // fails the test.
        assertEquals(Activity.RESULT_OK, ShadowProjectionManager.asked!!.first)
        assertEquals("grant", ShadowProjectionManager.asked!!.second.action)
    }
}

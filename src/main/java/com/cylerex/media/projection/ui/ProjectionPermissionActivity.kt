/*
 * Asks the user for screen-capture permission through a Compose permission screen and, when it is
 * granted, hands the result to MediaProjectionService. The result launcher is registered in
 * onCreate before the content is set. handleActivityResult forwards a grant to the service and
 * then finishes the activity whatever the outcome.
 */
package com.cylerex.media.projection.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import com.cylerex.media.projection.MediaProjectionService
import app.theme.AppTheme
import app.ui.PermissionSurfaceContent
import analytics.ActivityLogger

class ProjectionPermissionActivity : ComponentActivity() {

    /**
     * lateinit: reading it before registerLauncher runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var permissionLauncher: ActivityResultLauncher<Intent>

    private fun registerLauncher() {
        permissionLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                handleActivityResult(it)
            }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run during onCreate; registering a result callback once the activity is started
        // throws IllegalStateException.
        registerLauncher()
        setContent {
            PermissionContent(activity = this)
        }
        // Logged on each creation, including recreation after a configuration change.
        ActivityLogger.log(this, "Permission_projection_dialog_show")
    }

    companion object {
        @Composable
        fun PermissionContent(activity: ProjectionPermissionActivity) {
            AppTheme {
                PermissionSurfaceContent(activity)
            }
        }

        private var sessionCount = 0

        private fun ProjectionPermissionActivity.handleActivityResult(result: ActivityResult) {
            println("activityResult==$result")
            val data = result.data
            // A cancellation or a missing result Intent starts nothing; only a RESULT_OK with data
            // reaches the service.
            if (result.resultCode == Activity.RESULT_OK && data != null) {
                val intent =
                    Intent(this@handleActivityResult, MediaProjectionService::class.java)
                intent.action = "action_start_media_projection"
                // The grant Intent and the result code travel as extras under "data" and
                // "result_code".
                intent.putExtra("data", data)
                intent.putExtra("result_code", result.resultCode)
                // Limits the intent to this app's own package.
                intent.setPackage(packageName)
                startService(intent)
            }
            // Runs on every outcome, so the screen closes whether permission was granted or
            // denied.
            finish()
        }

    }

}

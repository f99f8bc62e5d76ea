/*
 * Hosts the hint card inside a rounded surface and wires its two actions to the
 * ProjectionPermissionActivity it receives. PermissionSurfaceContent handles placement only.
 * PermissionSurfaceBody turns the card's callbacks into calls on that activity.
 */
package app.ui

import android.content.Context
import android.media.projection.MediaProjectionManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cylerex.media.projection.ui.ProjectionPermissionActivity

@Composable
fun PermissionSurfaceContent(activity: ProjectionPermissionActivity) {
    // Reserving 96dp at the bottom and centering inside what is left shifts the card up by 48dp
    // from the true vertical center.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 96.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        // The 24dp padding sits outside the surface, keeping the card 24dp from every edge of the
        // column.
        Surface(
            modifier = Modifier.padding(24.dp),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colors.background
        ) {
            PermissionSurfaceBody(activity = activity)
        }
    }
}

/**
 * OK asks Android for screen capture through the activity's launcher; close only finishes.
 */
@Composable
fun PermissionSurfaceBody(activity: ProjectionPermissionActivity) {
    // The manager is fetched on every tap. The intent it creates opens the system consent screen,
    // and the outcome goes to whatever callback permissionLauncher was registered with.
    PermissionHint(
        onOkClick = {
            val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            activity.permissionLauncher.launch(manager.createScreenCaptureIntent())
        },
        onCloseClick = { activity.finish() }
    )
}

/*
 * Thin composable wrapper that holds no state and draws nothing itself, so all layout and
 * recomposition happen inside the activity's content.
 */
package app.ui

import androidx.compose.runtime.Composable

import com.cylerex.media.projection.ui.ProjectionPermissionActivity

@Composable
fun PermissionScreen(activity: ProjectionPermissionActivity) {
    // Delegates the whole screen to ProjectionPermissionActivity.PermissionContent and passes the same
    // activity through.
    ProjectionPermissionActivity.PermissionContent(activity = activity)
}

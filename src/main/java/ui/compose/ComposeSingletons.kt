package ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import app.ui.PermissionHint
import com.cylerex.overlay.R

/**
 * Holds composable lambdas as single shared values: a button label showing the platform OK string,
 * the permission close icon and a PermissionHint preview.
 */
object ComposeSingletons {
    val buttonLabel: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(android.R.string.ok))
    }

    /**
     * With a null contentDescription, accessibility services treat the icon as decorative.
     */
    val closeIconContent: @Composable () -> Unit = {
        Image(
            imageVector = ImageVector.vectorResource(id = R.drawable.mp_permission_close),
            contentDescription = null
        )
    }

    // Shows the dialog with callbacks that do nothing
    val dialogPreview: @Composable () -> Unit = {
        PermissionHint({}, {})
    }
}

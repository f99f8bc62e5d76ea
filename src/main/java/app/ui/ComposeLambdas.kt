/*
 * Keeps composable lambdas as single object-level values, so each use passes the same instance
 * rather than a new lambda on every recomposition.
 */
package app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import com.cylerex.overlay.R

/**
 * Composable lambdas created once and shared.
 */
object ComposeLambdas {
    /**
     * The RowScope receiver lets this fill a row-content slot such as a button's, showing the
     * platform "OK" string.
     */
    val buttonTextContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(android.R.string.ok))
    }

    /**
     * The null contentDescription marks the icon as decorative for accessibility services.
     */
    val closeIconContent: @Composable () -> Unit = {
        Image(
            imageVector = ImageVector.vectorResource(R.drawable.mp_permission_close),
            contentDescription = null,
        )
    }

    /**
     * Renders PermissionHint with no-op click handlers.
     */
    private val previewContent: @Composable () -> Unit = {
        PermissionHint(
            onOkClick = {},
            onCloseClick = {},
        )
    }
}

/*
 * Draws a hint card with an illustration, up to three lines of centered explanation, a full-width
 * confirm button and a close icon laid over the card's top edge. The composable holds no state. It
 * only forwards taps to the two callbacks the caller passes in: onOkClick for the button and
 * onCloseClick for the icon. The button's label and the icon's drawing come from shared
 * ComposeLambdas values and are not built here.
 */
package app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cylerex.overlay.R

@Composable
fun PermissionHint(onOkClick: () -> Unit, onCloseClick: () -> Unit) {
    // Box stacks its children in order, so the Row declared after the Column draws on top of it.
    // This puts the close icon over the image's top edge instead of giving it its own space.
    Box(contentAlignment = Alignment.TopStart) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // aspectRatio derives height from width as width / 1.5145631, so a 300dp-wide card
            // gets an image about 198dp tall. FillBounds then stretches the drawable to exactly
            // that box, distorting it if its own ratio differs. A null description keeps the image
            // out of accessibility services.
            Image(
                painter = painterResource(id = R.drawable.projection_permission_hint),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.5145631f),
                contentScale = ContentScale.FillBounds
            )
            val hint = stringResource(R.string.projection_permission_hint)
            // Text longer than three lines is cut with an ellipsis, so a long translation loses
            // its end rather than pushing the button down.
            Text(
                text = hint,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 16.dp),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )
            val colors = MaterialTheme.colors
            val buttonColors = ButtonDefaults.buttonColors(
                backgroundColor = colors.primary,
                contentColor = Color.White
            )
            // A 24dp corner on a 48dp-tall button is half its height, which gives fully round
            // ends.
            Button(
                onClick = onOkClick,
                modifier = Modifier
                    .padding(start = 16.dp, end = 16.dp, bottom = 24.dp)
                    .fillMaxWidth()
                    .height(48.dp),
                shape = MaterialTheme.shapes.medium.copy(CornerSize(24.dp)),
                colors = buttonColors,
                content = ComposeLambdas.buttonTextContent
            )
        }
        // Arrangement.End follows layout direction, so the icon sits at the right in left-to-right
        // locales and at the left in right-to-left ones.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onCloseClick, content = ComposeLambdas.closeIconContent)
        }
    }
}

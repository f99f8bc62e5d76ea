/*
 * Fixed, fully opaque ARGB colours for the app theme, plus default Material typography and shapes.
 */
package app.theme

import androidx.compose.material.Shapes
import androidx.compose.material.Typography
import androidx.compose.ui.graphics.Color

object ThemeColors {
  val darkPrimary = Color(0xFF1565C0)
  val lightPrimary = Color(0xFF1E88E5)
  val primaryVariant = Color(0xFF0D47A1)
  val secondary = Color(0xFF26A69A)
}

object AppTypography {
  val typography = Typography()
}

object AppShapes {
  val shapes = Shapes()
}

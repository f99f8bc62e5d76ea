/*
 * Builds the app's Compose theme by choosing one of two Material color sets and wrapping the
 * content in MaterialTheme with the shared typography and shapes. The choice defaults to the
 * system dark-mode setting.
 */
package app.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the primary color differs from the light set; both use a white background and surface with
 * black text on them.
 */
private val darkColors: Colors = darkColors(
  primary = ThemeColors.darkPrimary,
  primaryVariant = ThemeColors.primaryVariant,
  secondary = ThemeColors.secondary,

  background = Color.White,
  surface = Color.White,
  onPrimary = Color.White,
  onSecondary = Color.Black,
  onBackground = Color.Black,
  onSurface = Color.Black,
)
private val lightColors: Colors = lightColors(
  primary = ThemeColors.lightPrimary,
  primaryVariant = ThemeColors.primaryVariant,
  secondary = ThemeColors.secondary,

  background = Color.White,
  surface = Color.White,
  onPrimary = Color.White,
  onSecondary = Color.Black,
  onBackground = Color.Black,
  onSurface = Color.Black,
)

@Composable
fun AppTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
  // Prints the chosen mode to standard output each time this composable runs.
  System.out.println("darkTheme==" + darkTheme)
  val colors = if (darkTheme) darkColors else lightColors
  MaterialTheme(
    colors = colors,
    typography = AppTypography.typography,
    shapes = AppShapes.shapes,
    content = content
  )
}

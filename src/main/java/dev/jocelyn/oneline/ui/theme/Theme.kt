/*
 * Wraps app content in a light or dark theme, chosen by the system setting unless the caller
 * passes one. The chosen palette is exposed twice: through LocalPalette for app colors and as a
 * Material3 color scheme built by schemeFor. A SideEffect also matches the system bar icons to
 * that choice.
 */
package dev.jocelyn.oneline.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/** Maps the selected [OneLinePalette] into Material3's color scheme. */
private fun schemeFor(p: OneLinePalette, dark: Boolean): ColorScheme =
    if (dark) {
        // Both branches map the same roles; the dark or light builder only changes the defaults
        // for roles not listed here.
        darkColorScheme(
            primary = p.terracotta, onPrimary = p.onTerracotta,
            secondary = p.terracotta, onSecondary = p.onTerracotta,
            background = p.paper, onBackground = p.ink,
            surface = p.surface, onSurface = p.ink,
            surfaceVariant = p.canvas, onSurfaceVariant = p.muted,
            outline = p.hair, outlineVariant = p.hair,
        )
    } else {
        lightColorScheme(
            primary = p.terracotta, onPrimary = p.onTerracotta,
            secondary = p.terracotta, onSecondary = p.onTerracotta,
            background = p.paper, onBackground = p.ink,
            surface = p.surface, onSurface = p.ink,
            surfaceVariant = p.canvas, onSurfaceVariant = p.muted,
            outline = p.hair, outlineVariant = p.hair,
        )
    }

@Composable
fun OneLineTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val palette = if (dark) DarkPalette else LightPalette
    val view = LocalView.current
    // Preview tools render in edit mode, where there is no real window, so the bar styling is
    // skipped.
    if (!view.isInEditMode) {
        // System bar icons are dark on the light theme and light on the dark one.
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                val insets = WindowCompat.getInsetsController(window, view)
                insets.isAppearanceLightStatusBars = !dark
                insets.isAppearanceLightNavigationBars = !dark
            }
        }
    }

    // MaterialTheme sits inside the provider, so content can read both LocalPalette and
    // MaterialTheme colors.
    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(
            colorScheme = schemeFor(palette, dark),
            typography = AppTypography,
            content = content,
        )
    }
}

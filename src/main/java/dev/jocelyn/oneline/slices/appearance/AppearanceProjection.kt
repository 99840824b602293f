package dev.jocelyn.oneline.slices.appearance

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import dev.jocelyn.oneline.core.DomainEvent

/** The user's theme choice — the mode of the latest ThemeChanged, else the default. */
fun List<DomainEvent>.themeMode(): ThemeMode =
    fold(ThemeMode.SYSTEM) { mode, e -> if (e is ThemeChanged) e.mode else mode }

/**
 * Composable because SYSTEM reads the device setting during composition, so the result follows
 * system dark-mode changes.
 */
@Composable
fun ThemeMode.resolvedDark(): Boolean = when (this) {
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

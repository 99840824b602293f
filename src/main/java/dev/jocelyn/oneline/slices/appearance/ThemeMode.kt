package dev.jocelyn.oneline.slices.appearance

import kotlinx.serialization.Serializable

/**
 * How the app's appearance is chosen. SYSTEM follows the device's light/dark
 * setting; LIGHT/DARK pin one.
 */
@Serializable
enum class ThemeMode { SYSTEM, LIGHT, DARK }

package dev.jocelyn.oneline.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The full One Line palette. One instance per scheme — curated
 * hex values, no algorithmic color derivation.
 */
data class OneLinePalette(
    val paper: Color,
    val canvas: Color,
    val ink: Color,
    val muted: Color,
    val faint: Color,
    val terracotta: Color,
    val terracottaSoft: Color,
    val onTerracotta: Color,
    val hair: Color,
    val dotOff: Color,
    val surface: Color,
)

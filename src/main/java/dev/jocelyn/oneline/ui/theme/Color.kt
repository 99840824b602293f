/*
 * Defines a light and a dark OneLinePalette and exposes the active one through a composition
 * local, with one composable getter per color reading that local. UI code reads a color by name,
 * such as ink, and gets it from the nearest provided palette, or from LightPalette when none is
 * provided.
 */
package dev.jocelyn.oneline.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Light — warm paper.
val LightPalette = OneLinePalette(
    paper = Color(0xFFFAF7F1),        // warm off-white
    canvas = Color(0xFFE6E1D8),
    ink = Color(0xFF2B2723),          // warm near-black
    muted = Color(0xFF8A8178),
    faint = Color(0xFFB6AD9F),
    terracotta = Color(0xFFC0674A),
    terracottaSoft = Color(0xFFE7CDC0),
    onTerracotta = Color(0xFFFFFFFF),
    hair = Color(0xFFE6DDD0),
    dotOff = Color(0xFFEAE3D7),
    surface = Color(0xFFFFFFFF)
)

// Dark — warm near-black, never pure black.
val DarkPalette = OneLinePalette(
    paper = Color(0xFF14120F),
    canvas = Color(0xFF2B2620),
    ink = Color(0xFFF2ECE2),
    muted = Color(0xFFA69C90),
    faint = Color(0xFF6F665B),
    terracotta = Color(0xFFE08A68),   // brighter terracotta for the dark scheme
    terracottaSoft = Color(0xFF4A2C20),
    onTerracotta = Color(0xFF1A1512),
    hair = Color(0xFF322B24),
    dotOff = Color(0xFF241F1A),
    surface = Color(0xFF1F1B17)
)

/**
 * Being static, a change of the provided palette recomposes the whole subtree under the provider,
 * which suits a value that changes rarely.
 */
val LocalPalette: ProvidableCompositionLocal<OneLinePalette> = staticCompositionLocalOf { LightPalette }

/**
 * Each getter resolves at its call site, so the same name yields different colors under different
 * providers.
 */
val paper: Color @Composable get() = LocalPalette.current.paper
val canvas: Color @Composable get() = LocalPalette.current.canvas
val ink: Color @Composable get() = LocalPalette.current.ink
val muted: Color @Composable get() = LocalPalette.current.muted
val faint: Color @Composable get() = LocalPalette.current.faint
val terracotta: Color @Composable get() = LocalPalette.current.terracotta
val terracottaSoft: Color @Composable get() = LocalPalette.current.terracottaSoft
val onTerracotta: Color @Composable get() = LocalPalette.current.onTerracotta
val hair: Color @Composable get() = LocalPalette.current.hair
val dotOff: Color @Composable get() = LocalPalette.current.dotOff
/**
 * A field added to OneLinePalette needs its own getter here to be read by name.
 */
val surface: Color @Composable get() = LocalPalette.current.surface

package dev.jocelyn.oneline.ui.theme

import androidx.compose.material3.Typography

/** Material's default type scale; screens set their own fonts and sizes where they differ. */
val AppTypography = Typography()

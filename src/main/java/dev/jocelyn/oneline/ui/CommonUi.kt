/*
 * Shared Compose pieces that draw small styled labels and status dots from the theme colors. Each
 * function applies the caller's optional modifier to its outermost element, so callers control
 * placement while colors, fonts and spacing stay fixed here.
 */
package dev.jocelyn.oneline.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.jocelyn.oneline.ui.theme.dotOff
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.surface
import dev.jocelyn.oneline.ui.theme.terracotta

/**
 * Uppercases the text only for display, so "week" shows as "WEEK".
 */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 1.sp,
    )
}

@Composable
fun StreakPill(label: String, modifier: Modifier = Modifier) {
    // Clip comes before background and border so both follow the circle shape. Padding comes last,
    // so it sits inside the border.
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(surface)
            .border(1.dp, hair, CircleShape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Fixed 8 dp dot drawn to the left of the label, with the row's 8 dp gap between them.
        Box(Modifier.size(8.dp).clip(CircleShape).background(terracotta))
        Text(
            text = label,
            color = ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.SansSerif,
        )
    }
}

/**
 * Draws one dot per entry, in list order. For example, [true, false, true] gives filled, off,
 * filled dots 4 dp apart, and an empty list gives an empty row.
 */
@Composable
fun WeekDots(days: List<Boolean>, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        days.forEach { done ->
            Box(
                Modifier.size(9.dp).clip(CircleShape)
                    .background(if (done) terracotta else dotOff)
            )
        }
    }
}

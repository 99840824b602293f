package dev.jocelyn.oneline.slices.habits

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.jocelyn.oneline.R
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.onTerracotta
import dev.jocelyn.oneline.ui.theme.surface
import dev.jocelyn.oneline.ui.theme.terracotta

/** One choice in a row of pills (kind, period); the selected one is filled. */
@Composable
internal fun CadencePill(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        color = if (selected) onTerracotta else ink,
        fontSize = 13.sp,
        fontFamily = FontFamily.SansSerif,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) terracotta else surface)
            .border(1.dp, if (selected) terracotta else hair, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** Picks a new habit's [period]; every change starts the target over at 1 (daily stays pinned there). */
internal fun MutableState<HabitPeriod>.chooseAddHabitPeriod(target: MutableState<Int>, period: HabitPeriod) {
    value = period
    target.value = 1
}

/**
 * Picks an edited habit's [period]. Daily pins the target to 1; weekly and monthly keep the
 * target already set, so switching between them carries the habit's count along.
 */
internal fun MutableState<HabitPeriod>.chooseHabitEditPeriod(target: MutableState<Int>, period: HabitPeriod) {
    value = period
    target.value = if (period == HabitPeriod.DAILY) 1 else target.value.coerceAtLeast(1)
}

/** Whether titles are looked up online: only books habits look up, and only when asked to. */
internal fun HabitKind.decidedLookUp(lookUp: Boolean): Boolean = this == HabitKind.BOOKS && lookUp

/** [HabitKind.decidedLookUp] in call form; its own JVM name keeps it apart from the extension. */
@JvmName("decidedLookUpOf")
internal fun decidedLookUp(kind: HabitKind, lookUp: Boolean): Boolean = kind.decidedLookUp(lookUp)

/** The add dialog's confirm label. */
@Composable
internal fun AddHabitConfirmLabel() {
    Text(stringResource(R.string.action_add))
}

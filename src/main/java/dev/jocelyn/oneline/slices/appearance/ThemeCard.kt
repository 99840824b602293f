package dev.jocelyn.oneline.slices.appearance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.onTerracotta
import dev.jocelyn.oneline.ui.theme.surface
import dev.jocelyn.oneline.ui.theme.terracotta

/** Settings card: the theme as a System / Light / Dark segmented choice. */
@Composable
fun ThemeCard(modifier: Modifier = Modifier, vm: AppearanceViewModel = viewModel()) {
    val mode by vm.mode.collectAsState()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(surface)
            .border(1.dp, hair, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Theme", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ThemeMode.entries.forEach { option ->
                val selected = option == mode
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) terracotta else surface)
                        .border(1.dp, hair, RoundedCornerShape(10.dp))
                        .selectable(selected, role = Role.RadioButton) { vm.setMode(option) }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        option.name.lowercase().replaceFirstChar { it.uppercase() },
                        color = if (selected) onTerracotta else muted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.SansSerif,
                    )
                }
            }
        }
    }
}

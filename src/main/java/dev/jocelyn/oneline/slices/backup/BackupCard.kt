/*
 * Renders a settings card where the user can export a zip backup, restore from a file, or read a
 * plain-text event log, with all work handed to BackupViewModel. The view model's status and log
 * text are observed as Compose state, so the card redraws when either changes. Three system
 * document pickers are registered up front, and any URI the user picks is passed straight to the
 * matching view model method. The log sheet exists only while the log text is non-null, and
 * closing it calls back into the view model.
 */
package dev.jocelyn.oneline.slices.backup

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.jocelyn.oneline.core.rememberToday
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.surface
import dev.jocelyn.oneline.ui.theme.terracotta

@Composable
fun BackupCard(modifier: Modifier = Modifier, vm: BackupViewModel = viewModel()) {
    // A null status hides the status line at the bottom of the card.
    val status by vm.status.collectAsState()
    val logText by vm.logText.collectAsState()
    val today = rememberToday()

    // Launchers are registered on every composition so they exist before any button fires, and a
    // cancelled picker yields a null URI, which the let skips.
    val exporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri -> uri?.let(vm::exportTo) }

    val importer = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> uri?.let(vm::importFrom) }

    val logExporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"),
    ) { uri -> uri?.let(vm::exportLogTo) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(surface)
            .border(1.dp, hair, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("Your data", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif)
            Text(
                "Save a backup of every entry, habit, and photo, or restore one. " +
                    "Restoring only adds what's missing. The readable log writes the same " +
                    "history out as plain text you can open anywhere — it's for reading, not for restoring.",
                color = muted, fontSize = 13.sp, fontFamily = FontFamily.SansSerif,
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The suggested file name carries the value from rememberToday, and the user can still
            // rename it in the picker.
            DataButton("Export backup", Modifier.weight(1f)) { exporter.launch("onebit-$today.zip") }
            DataButton("Restore", Modifier.weight(1f)) {
                // Accepting zip, json and the generic octet-stream type also lets files whose type
                // the provider can't name show up for selection.
                importer.launch(arrayOf("application/zip", "application/json", "application/octet-stream"))
            }
        }
        DataButton("Read the event log", Modifier.fillMaxWidth()) { vm.viewLog() }

        status?.let { Text(it, color = muted, fontSize = 12.sp, fontFamily = FontFamily.SansSerif) }
    }

    // The sheet sits outside the card's Column, so it is not laid out inside the card, and its
    // save action starts the text/plain picker with a dated name.
    logText?.let { log -> EventLogSheet(log, { logExporter.launch("onebit-log-$today.txt") }, vm::dismissLog) }
}

/**
 * Clipping comes before clickable so the ripple keeps the rounded corners, and padding comes after
 * it so the padded area is tappable.
 */
@Composable
private fun DataButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, hair, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = terracotta, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif)
    }
}

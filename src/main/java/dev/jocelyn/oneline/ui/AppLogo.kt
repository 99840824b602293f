package dev.jocelyn.oneline.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.jocelyn.oneline.slices.debug.DebugViewModel
import dev.jocelyn.oneline.slices.share.AppMark
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.terracotta
import java.time.Instant

/** The app's mark in the top bar; a tap opens the easter-egg dialog. */
@Composable
fun AppLogo(onTap: () -> Unit) {
    Box(Modifier.semantics { contentDescription = "One Line" }.clickable { onTap() }) {
        AppMark(side = 34.dp)
    }
}

/** The raw event log, newest first, as stored: type, time and payload of each row. */
@Composable
fun LogoEasterEggDialog(onDismiss: () -> Unit, vm: DebugViewModel = viewModel()) {
    val records by vm.records.collectAsState()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close", color = terracotta) } },
        title = { Text("${records.size} events", color = ink, fontFamily = FontFamily.Serif) },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                items(records, key = { it.seq }) { record ->
                    Column(Modifier.padding(vertical = 6.dp)) {
                        Text(record.type, color = ink, fontSize = 13.sp, fontFamily = FontFamily.SansSerif)
                        Text(
                            Instant.ofEpochMilli(record.occurredAt).toString(),
                            color = muted,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.SansSerif,
                        )
                        Text(record.payload, color = muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        },
    )
}

/*
 * Shows a text log as a scrollable list of lines in a near-full-screen dialog and colours each
 * line by its leading characters. The log is split into lines once and only split again when the
 * text changes. Selection wraps the list, so lines can be copied. The two header buttons and
 * dismissing the dialog only call the caller's callbacks; saving and closing are left to the
 * caller.
 */
package dev.jocelyn.oneline.slices.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.jocelyn.oneline.ui.theme.faint
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.paper
import dev.jocelyn.oneline.ui.theme.terracotta

/**
 * The readable event log, shown line by line in a dialog. Selectable, so a
 * line can be copied; with actions to save it as text or close the sheet.
 */
@Composable
fun EventLogSheet(text: String, onSave: () -> Unit, onClose: () -> Unit) {
    // Keyed on text, so recomposition reuses the split list until the log changes; an empty log
    // still gives one empty line.
    val lines = remember(text) { text.lines() }
    // Turning off the platform width lets the 0.94 fraction below measure against the screen; back
    // or an outside tap calls onClose, the same as the Close button.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Clip comes before background so the paper fill follows the 16dp corners; the border uses
        // the same shape.
        Column(
            Modifier
                .fillMaxWidth(0.94f).fillMaxHeight(0.9f)
                .clip(RoundedCornerShape(16.dp))
                .background(paper)
                .border(1.dp, hair, RoundedCornerShape(16.dp))
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Event log", color = ink, fontSize = 19.sp, fontFamily = FontFamily.Serif)
                // The weighted spacer takes the free width, pushing both actions to the right
                // edge.
                Spacer(Modifier.weight(1f))
                SheetAction("Save .txt", onSave)
                // Horizontal padding on an empty spacer adds 7dp on each side, giving a 14dp gap.
                Spacer(Modifier.padding(horizontal = 7.dp))
                SheetAction("Close", onClose)
            }
            // Weight gives the list the height left between header and footer, so the footer stays
            // visible while the list scrolls.
            SelectionContainer(Modifier.weight(1f)) {
                LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp)) {
                    items(lines) { line ->
                        Text(line, color = colourFor(line), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
            Text(
                "This is the whole app's memory. Every screen is calculated from these lines.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = faint,
                fontSize = 11.sp,
                fontFamily = FontFamily.SansSerif,
            )
        }
    }
}

/**
 * For example, "── Backup" gets terracotta, while a line with a two-space indent stays ink.
 */
@Composable
private fun colourFor(line: String) = when {
    // Headers are checked first. Only a four-space indent counts as detail; shallower indents stay
    // ink.
    line.startsWith("── ")    -> terracotta  // header line
    line.startsWith("    ")   -> muted       // indented detail
    else                      -> ink
}

@Composable
private fun SheetAction(label: String, onClick: () -> Unit) {
    // Clipping before clickable keeps the press ripple inside the rounded shape, and padding after
    // clickable makes the whole padded box tappable.
    Box(
        Modifier.clip(RoundedCornerShape(9.dp))
            .border(1.dp, hair, RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(label, color = terracotta, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif)
    }
}

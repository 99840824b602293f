/*
 * Provides the journal's photo-removal UI: a small clickable text link and a confirmation dialog.
 * Neither holds state; the caller decides when to show the dialog and what onConfirm removes.
 */
package dev.jocelyn.oneline.slices.journal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.jocelyn.oneline.ui.CrossMark
import dev.jocelyn.oneline.ui.theme.muted

/** Quiet "remove photo" affordance — a text link with an X mark. */
@Composable
fun RemovePhotoLink(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clipping before clickable keeps the ripple inside the rounded shape; padding after clickable
    // enlarges the tap area instead of shrinking it.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable { onClick() }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shares the label's muted color so the mark and the text read as one link.
        CrossMark(side = 11.dp, color = muted)
        Text(
            "Remove photo",
            color = muted,
            fontSize = 12.sp,
            fontFamily = FontFamily.SansSerif,
        )
    }
}

/** Confirmation dialog shown before a photo is removed. Callers decide
 * what "confirm" deletes. */
@Composable
fun ConfirmRemovePhoto(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // onDismiss runs for Cancel and for outside taps or back, so the caller must hide the dialog
    // there; onConfirm does not close it either.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Got it") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Remove this photo?") },
        text = {
            Text("Without this photo, the memory may not make sense later.")
        },
    )
}

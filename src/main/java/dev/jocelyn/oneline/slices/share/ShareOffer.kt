package dev.jocelyn.oneline.slices.share

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.surface
import dev.jocelyn.oneline.ui.theme.terracotta

/**
 * The row offered on Today once the day's first line is written: "Share" opens the day plate,
 * "Not now" hides the row. [firstDay] marks the first line ever written.
 */
@Composable
fun ShareOffer(firstDay: Boolean, onShare: () -> Unit, onDismiss: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(surface)
            .border(1.dp, hair, RoundedCornerShape(12.dp))
            .padding(start = 14.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (firstDay) "The first line is written." else "Today's line is written.",
            Modifier.weight(1f), color = ink, fontSize = 13.sp, fontFamily = FontFamily.SansSerif,
        )
        Box(Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onShare).padding(horizontal = 10.dp, vertical = 12.dp)) {
            Text("Share the day", color = terracotta, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif)
        }
        Spacer(Modifier.size(2.dp))
        Box(Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onDismiss).padding(horizontal = 10.dp, vertical = 12.dp)) {
            Text("Not now", color = muted, fontSize = 12.sp, fontFamily = FontFamily.SansSerif)
        }
    }
}

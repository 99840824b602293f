package dev.jocelyn.oneline.slices.about

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.jocelyn.oneline.ui.theme.faint
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.surface
import dev.jocelyn.oneline.ui.theme.terracotta

/**
 * "About" card. Shows the installed version, a link row to the project page (latest download) and a
 * link to the privacy policy. Links open externally via a VIEW intent and carry a cache-buster query.
 */
private const val PAGE_URL = "https://maker.example/one-line-a-day/"
private const val PRIVACY_URL = "https://maker.example/one-line-a-day/privacy.html"

@Composable
fun AboutCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Resolve the installed version once; null if PackageManager can't report it.
    val version = remember {
        // getPackageInfo can throw, and versionName itself may be null. Either case yields null
        // here, which hides the version line below.
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(surface)
            .border(1.dp, hair, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = "About",
                color = ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.SansSerif,
            )
            Text(
                text = "Your entries, photos and habits stay on your device. " +
                    "Nothing leaves it unless you switch on book lookup for a habit — " +
                    "and then only the title you type.",
                color = muted,
                fontSize = 13.sp,
                fontFamily = FontFamily.SansSerif,
            )
        }

        LinkRow(
            label = "What's new & download",
            onClick = { openUrl(context, PAGE_URL) },
        )
        HorizontalDivider(color = hair)
        LinkRow(
            label = "Privacy policy",
            onClick = { openUrl(context, PRIVACY_URL) },
        )

        // The version line is omitted entirely rather than showing a placeholder.
        if (version != null) {
            Text(
                text = "Version $version",
                color = faint,
                fontSize = 12.sp,
                fontFamily = FontFamily.SansSerif,
            )
        }
    }
}

/**
 * Open [url] externally with ACTION_VIEW. A throwaway `t` query param is appended so repeat taps
 * bust any intermediate HTTP cache and reload the page fresh. If no handler is available this does nothing.
 */
private fun openUrl(context: Context, url: String) {
    // The separator depends on whether the URL already has a query: "privacy.html" becomes
    // "privacy.html?t=<millis>", while "page?a=1" becomes "page?a=1&t=<millis>". The millisecond
    // value differs on each tap, so every request URL is unique.
    val busted = url + (if ('?' in url) "&" else "?") + "t=" + System.currentTimeMillis()
    // Any exception from startActivity, such as no app handling VIEW for this URI, is swallowed
    // and the tap silently does nothing.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(busted)))
    }
}

/** A tappable row with a title on the left and a trailing arrow hinting it opens externally. */
@Composable
private fun LinkRow(label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = terracotta,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.SansSerif,
        )
        Text(
            text = "↗",
            color = faint,
            fontSize = 15.sp,
            fontFamily = FontFamily.SansSerif,
        )
    }
}

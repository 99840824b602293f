package dev.jocelyn.oneline.slices.share

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.jocelyn.oneline.core.DomainEvent
import dev.jocelyn.oneline.ui.theme.faint
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.paper
import dev.jocelyn.oneline.ui.theme.surface
import dev.jocelyn.oneline.ui.theme.terracotta
import java.time.Year
import kotlinx.coroutines.launch

/**
 * The year-review sheet: a near-full-screen dialog with a swipe pager of the year's
 * cards. Each page is drawn into its own graphics layer so the current page can be
 * shared as an image. Opened from the low-key [YearReviewOffer] row.
 */
@Composable
fun YearReviewSheet(
    log: List<DomainEvent>,
    year: Int,
    onClose: () -> Unit,
) {
    // Cards are rebuilt only when the log or the year changes, not on every recomposition.
    val cards = remember(log, year) { log.yearReviewCards(year) }
    // 365, or 366 in a leap year such as 2024.
    val daysInYear = Year.of(year).length()
    // The page count is read through a lambda, so the pager follows cards.size when the cards are
    // rebuilt.
    val pager = rememberPagerState { cards.size }
    // One GraphicsLayer per page, captured the moment "Share this card" is tapped.
    val layers = cards.map { rememberGraphicsLayer() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Without usePlatformDefaultWidth = false the platform caps the dialog width, and the 0.94
    // width fraction below would not take effect.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The sheet: near-full screen, rounded and bordered.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.92f)
                .clip(RoundedCornerShape(16.dp))
                .background(paper)
                .border(1.dp, hair, RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Header: the year title and the close control.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Your $year",
                    color = ink,
                    fontSize = 19.sp,
                    fontFamily = FontFamily.Serif,
                )
                // The weighted spacer takes the leftover width, which pushes the close control to
                // the right edge.
                Spacer(Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .border(1.dp, hair, RoundedCornerShape(9.dp))
                        .clickable { onClose() }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                ) {
                    Text("Close", color = terracotta, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif)
                }
            }

            // The card pager; each card drawn into its GraphicsLayer.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // layers is built from cards in the same order, so page i is drawn into layers[i],
                // the layer the share action later reads by page index.
                YearReviewPages(pager, layers, cards, year, daysInYear)
            }

            // The dot indicator, red dot on the current page, faint elsewhere.
            if (cards.size > 1) {
                // With a single card there is nothing to swipe to, so no dots are drawn.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                ) {
                    for (i in cards.indices) {
                        // The highlighted dot follows pager.currentPage and moves as the user
                        // swipes.
                        Box(
                            Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(if (i == pager.currentPage) terracotta else faint),
                        )
                    }
                }
            }

            // The single share action, shares the current page only.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(terracotta)
                    .clickable {
                        // Read the page at tap time, before launching, so the share uses the card
                        // on screen when tapped even if the user swipes while it runs.
                        val page = pager.currentPage
                        // This scope is cancelled when the sheet leaves composition, so closing
                        // the dialog mid-share stops the share.
                        scope.launch { shareYearCards(context, layers, page) }
                    }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("Share this card", color = paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif)
            }

            // The privacy note beneath the share action.
            Text(
                "Swipe for the rest. No entries appear on any card — only the counts, and the names you chose.",
                color = muted,
                fontSize = 12.sp,
                fontFamily = FontFamily.SansSerif,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * The low-key single-line offer row that opens the year-review sheet. A caller decides
 * with [showYearReviewOffer] whether to surface it:
 *
 *   `if (showYearReviewOffer(offer, dismissedYear)) YearReviewOffer(offer.year, { show sheet }, { dismissedYear = offer.year })`
 *   `if (sheet open) YearReviewSheet(log, …, { sheet open = false })`
 *
 * The caller owns the branching, dismissal, and the sheet; the offer row only renders
 * and reports the two taps.
 */
@Composable
fun YearReviewOffer(
    year: Int,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The whole row opens the sheet. The inner "Not now" box has its own clickable that takes its
    // taps first, so dismissing does not also open.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surface)
            .border(1.dp, hair, RoundedCornerShape(12.dp))
            .clickable { onOpen() }
            .padding(start = 14.dp, end = 6.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(terracotta))
        Spacer(Modifier.size(11.dp))
        Text("Look back at $year", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif)
        Spacer(Modifier.weight(1f))
        // The vertical padding enlarges the "Not now" tap target beyond its small text.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { onDismiss() }
                .padding(horizontal = 10.dp, vertical = 12.dp),
        ) {
            Text("Not now", color = muted, fontSize = 12.sp, fontFamily = FontFamily.SansSerif)
        }
    }
}

/**
 * Whether the year-review offer row should be surfaced right now: the [YearReviewOffer]
 * must [YearReviewOffer.show] and must not be dismissed. [dismissedYear] is the year the
 * user gave up on, so that exact offer never re-shows; a later year's offer, once
 * [YearReviewOffer.show] turns true, still surfaces.
 */
fun showYearReviewOffer(offer: YearReviewOffer, dismissedYear: Int): Boolean =
    offer.show && offer.year != dismissedYear

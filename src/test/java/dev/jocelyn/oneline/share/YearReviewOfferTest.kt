/*
 * Checks when the year-review offer names a year and offers it, using a log with a single note
 * from March 2025. It also checks that a dismissed year stays hidden while the following year can
 * still show.
 */
package dev.jocelyn.oneline.share

import dev.jocelyn.oneline.slices.journal.NoteWritten
import dev.jocelyn.oneline.slices.share.YearReviewOffer
import dev.jocelyn.oneline.slices.share.showYearReviewOffer
import dev.jocelyn.oneline.slices.share.yearReviewOffer
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class YearReviewOfferTest {
    private val log = listOf(NoteWritten(LocalDate.of(2025, 3, 2).toEpochDay(), "spring"))

    @Test
    fun offeredInDecemberAndInJanuaryForTheYearJustEnded() {
        // December 2025 and January 2026 both name 2025 and offer it, because that year has a
        // note.
        assertEquals(YearReviewOffer(2025, true), log.yearReviewOffer(LocalDate.of(2025, 12, 1)))
        assertEquals(YearReviewOffer(2025, true), log.yearReviewOffer(LocalDate.of(2026, 1, 31)))
    }

    @Test
    fun notOfferedInOtherMonthsOrForAYearWithNothingWritten() {
        // In November 2025 the year 2025 is named but not offered, since the month is outside the
        // window.
        assertEquals(YearReviewOffer(2025, false), log.yearReviewOffer(LocalDate.of(2025, 11, 30)))
        // December 2026 names 2026, but that year has no note, so nothing is offered.
        assertEquals(YearReviewOffer(2026, false), log.yearReviewOffer(LocalDate.of(2026, 12, 15)))
    }

    @Test
    fun aDismissedYearStaysHiddenButTheNextYearShows() {
        // An offer whose year equals the dismissed year is hidden, yet 2026 still shows after 2025
        // was dismissed.
        assertFalse(showYearReviewOffer(YearReviewOffer(2025, true), dismissedYear = 2025))
        assertEquals(true, showYearReviewOffer(YearReviewOffer(2026, true), dismissedYear = 2025))
    }
}

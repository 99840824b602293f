/*
 * Turns a YearCover and counts into English display text, with the cover switching from naming
 * months to describing the longest run above QUIET_DAYS.
 */
package dev.jocelyn.oneline.slices.share

import java.time.LocalDate
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

private const val MAX_NAMED_MONTHS = 4

/**
 * At most this many written days gets the month-listing wording.
 */
const val QUIET_DAYS = 12

private fun monthName(month: Month): String =
    month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)

/**
 * dayIndex is zero-based, while ofYearDay counts from 1.
 */
private fun monthOfDayInYear(year: Int, dayIndex: Int): Month =
    LocalDate.ofYearDay(year, dayIndex + 1).month

fun keptDaysLabel(n: Int): String =
    "${spellOutCapitalised(n)} ${if (n == 1) "day" else "days"}"

fun booksHeadline(n: Int): String =
    "${spellOutCapitalised(n)} ${if (n == 1) "book" else "books"} finished"

fun limitTitle(text: String, max: Int): String {
    val t = text.trim()
    if (t.length <= max) return t
    // Keeps max - 1 characters so the ellipsis reaches max, e.g. "abcdefg" at 5 becomes "abcd…".
    var end = max - 1
    // Don't cut a surrogate pair in half.
    if (end > 0 && t[end - 1].isHighSurrogate()) end -= 1
    return t.substring(0, end).trimEnd() + "…"
}

fun yearCoverText(cover: YearCover): CoverText {
    val n = cover.daysWritten
    if (n <= QUIET_DAYS) {
        val label = "${spellOutCapitalised(n)} ${if (n == 1) "day" else "days"}, written down"
        val months = cover.written.sorted()
            .map { monthOfDayInYear(cover.year, it) }
            .distinct()
        val footnote = when {
            months.isEmpty() -> null
            // Up to four months are listed, e.g. "in March, in July, and in September".
            months.size > MAX_NAMED_MONTHS -> "here and there across the year"
            months.size == 1 -> "in ${monthName(months[0])}"
            else -> {
                val names = months.map { "in ${monthName(it)}" }
                if (names.size == 2) "${names[0]} and ${names[1]}"
                else "${names.dropLast(1).joinToString(", ")}, and ${names.last()}"
            }
        }
        return CoverText(label, footnote, true)
    }
    val label = "${spellOutCapitalised(n)} days written"
    // run holds longestRun days; a run over indexes 58 to 62 in a non-leap year reads "from
    // February into March".
    val footnote = if (cover.longestRun >= 2 && cover.run.isNotEmpty()) {
        val start = monthOfDayInYear(cover.year, cover.run.min())
        val end = monthOfDayInYear(cover.year, cover.run.max())
        val span = if (start == end) "in ${monthName(start)}" else "from ${monthName(start)} into ${monthName(end)}"
        "Longest run: ${spellOut(cover.longestRun)} days, $span"
    } else null
    return CoverText(label, footnote, false)
}

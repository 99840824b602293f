/*
 * Builds the year-in-review from events: yearReviewOffer picks the year and visibility, and
 * yearReviewCards assembles cards from yearCover, habitsKeptMost and booksFinished, which turn
 * epoch days into zero-based indexes from January 1.
 */
package dev.jocelyn.oneline.slices.share

import dev.jocelyn.oneline.core.DomainEvent
import dev.jocelyn.oneline.slices.habits.HabitCreated
import dev.jocelyn.oneline.slices.habits.HabitRenamed
import dev.jocelyn.oneline.slices.habits.keptDaysByHabit
import dev.jocelyn.oneline.slices.habits.notesFinishedIn
import java.time.LocalDate
import java.time.Year

private const val TOP_HABITS = 3

// Offered in December and January; in January it looks back at the previous year.
fun List<DomainEvent>.yearReviewOffer(today: LocalDate): YearReviewOffer {
    val year = if (today.monthValue == 1) today.year - 1 else today.year
    val inWindow = today.monthValue == 12 || today.monthValue == 1
    // Hidden unless the reviewed year has at least one journaled day.
    return YearReviewOffer(
        year = year,
        show = inWindow && journaledDaysInYear(year).isNotEmpty(),
    )
}

fun List<DomainEvent>.yearCover(year: Int): YearCover {
    val base = LocalDate.of(year, 1, 1).toEpochDay()
    // Sorted so consecutive days sit side by side for the run scan.
    val written = journaledDaysInYear(year).sorted()
    var bestLen = 0
    var bestStart = 0
    var currentStart = 0
    for (i in written.indices) {
        // A run restarts when a day doesn't follow the previous one; only a strictly longer run
        // replaces the best, so ties keep the earliest, e.g. days 10,11,12,20,21 give length 3
        // from index 0.
        if (i == 0 || written[i] != written[i - 1] + 1) currentStart = i
        val len = i - currentStart + 1
        if (len > bestLen) {
            bestLen = len
            bestStart = currentStart
        }
    }
    return YearCover(
        year = year,
        daysWritten = written.size,
        daysInYear = Year.of(year).length(),
        longestRun = bestLen,
        written = written.mapTo(LinkedHashSet()) { (it - base).toInt() },
        run = (bestStart until bestStart + bestLen)
            .mapTo(LinkedHashSet()) { (written[it] - base).toInt() },
    )
}

fun List<DomainEvent>.habitsKeptMost(year: Int): HabitsKept {
    val base = LocalDate.of(year, 1, 1).toEpochDay()
    val last = LocalDate.of(year, 12, 31).toEpochDay()
    val names = LinkedHashMap<String, String>()
    // A rename of a habit never created is ignored, and map order follows creation.
    for (event in this) {
        when (event) {
            is HabitCreated -> names[event.habitId] = event.name
            is HabitRenamed -> if (event.habitId in names) names[event.habitId] = event.name
            else -> {}
        }
    }
    val keptByHabit = keptDaysByHabit()
    // Days outside the year are dropped and habits left with none are skipped, so the count counts
    // habits kept at least once this year.
    val rows = names.mapNotNull { (habitId, name) ->
        val days = keptByHabit[habitId].orEmpty()
            .filter { it in base..last }
            .mapTo(LinkedHashSet()) { (it - base).toInt() }
        if (days.isEmpty()) null
        else KeptHabit(name, days.size, days)
    }
    // Stable sort, so tied habits stay in creation order.
    val kept = rows.sortedByDescending { it.timesKept }.take(TOP_HABITS)
    return HabitsKept(rows.size, kept)
}

fun List<DomainEvent>.booksFinished(year: Int): BooksFinished =
    BooksFinished(notesFinishedIn(year).sortedBy { it.epochDay }.map { it.note })

fun List<DomainEvent>.yearReviewCards(year: Int): List<YearCard> {
    val cover = yearCover(year)
    // The cover always comes first; habits and books cards follow only when non-empty.
    if (cover.daysWritten == 0) return emptyList()
    val habits = habitsKeptMost(year)
    val books = booksFinished(year)
    return buildList {
        add(YearCard.Cover(cover))
        if (habits.top.isNotEmpty()) add(YearCard.Habits(habits))
        if (books.count > 0) add(YearCard.Books(books))
    }
}

package dev.jocelyn.oneline.slices.share

import dev.jocelyn.oneline.core.DomainEvent
import dev.jocelyn.oneline.slices.habits.Habit
import dev.jocelyn.oneline.slices.habits.activeHabits
import dev.jocelyn.oneline.slices.habits.completedHabitIdsOn
import dev.jocelyn.oneline.slices.habits.finishedNotesOn
import dev.jocelyn.oneline.slices.habits.habitsFinishedOn
import dev.jocelyn.oneline.slices.habits.keptDaysByHabit
import dev.jocelyn.oneline.slices.habits.notesFinishedIn
import dev.jocelyn.oneline.slices.journal.journaledDays
import dev.jocelyn.oneline.slices.journal.journaledDaysIn
import dev.jocelyn.oneline.slices.journal.runEndingOn
import java.time.LocalDate
import java.time.Year
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/** Every journaled day of the year as an epoch day, gathered month by month. */
fun List<DomainEvent>.journaledDaysInYear(year: Int): Set<Long> =
    HashSet<Long>().apply { (1..12).forEach { addAll(journaledDaysIn(year, it)) } }

/** Longest consecutive run of the year's entries. */
fun List<DomainEvent>.longestStreakIn(year: Int): Int {
    // The set has no order, so it must be sorted first. It also holds no duplicate day, which
    // would break the one-day step check.
    val days = journaledDaysInYear(year).sorted()
    // With no entries the result is 0. With any entry it is at least 1.
    if (days.isEmpty()) return 0
    var run = 1
    var best = 1
    for (i in 1 until days.size) {
        // A run grows only when the next day is exactly one later, so days 10, 11, 12 and 15 give
        // a best run of 3.
        run = if (days[i] == days[i - 1] + 1) run + 1 else 1
        if (run > best) best = run
    }
    return best
}

/** Each active habit's kept days inside an inclusive range; habits with no such day are left out. */
private fun List<DomainEvent>.keptBetween(
    first: LocalDate, last: LocalDate,
): List<Pair<Habit, Set<Long>>> {
    val kept = keptDaysByHabit()
    // Both ends are inclusive, so a range of a single day still matches that day.
    val range = first.toEpochDay()..last.toEpochDay()
    return activeHabits().mapNotNull { habit ->
        val days = kept[habit.id].orEmpty().filterTo(HashSet()) { it in range }
        if (days.isEmpty()) null else habit to days
    }
}

private fun List<DomainEvent>.plateHabitsBetween(first: LocalDate, last: LocalDate): PlateHabits {
    val kept = keptBetween(first, last)
    return PlateHabits(count = kept.size, timesKept = kept.sumOf { it.second.size })
}

/**
 * The end is clamped to today so days after it are not counted. For a year wholly after today the
 * range is empty and both counts are zero.
 */
fun List<DomainEvent>.plateHabitsForYear(year: Int, today: LocalDate): PlateHabits =
    plateHabitsBetween(
        LocalDate.of(year, 1, 1),
        minOf(LocalDate.of(year, 12, 31), today),
    )

fun List<DomainEvent>.plateHabitsForMonth(month: YearMonth, today: LocalDate): PlateHabits =
    plateHabitsBetween(month.atDay(1), minOf(month.atEndOfMonth(), today))

/** The month's quilt, or null when the month lies after today or no habit was kept in it.
 *  Rows are ordered by the number of kept days, most first. */
fun List<DomainEvent>.quiltForMonth(month: YearMonth, today: LocalDate): Quilt? {
    // Comparing whole months lets the current month through, while later months return null.
    if (month.isAfter(YearMonth.from(today))) return null
    val last = minOf(month.atEndOfMonth(), today)
    val finished = notesFinishedIn(month.year)
        .filter { YearMonth.from(LocalDate.ofEpochDay(it.epochDay)) == month }
        .groupBy({ it.habitId }, { LocalDate.ofEpochDay(it.epochDay).dayOfMonth })
    val rows = keptBetween(month.atDay(1), last).map { (habit, days) ->
        val kept = days.mapTo(HashSet()) { LocalDate.ofEpochDay(it).dayOfMonth }
        // A finished mark is kept only on a day the habit was also kept, so a row's finished days
        // are always among its kept days.
        QuiltRow(habit.name, kept, finished[habit.id].orEmpty().filterTo(HashSet()) { it in kept })
    }.sortedByDescending { it.kept.size }
    if (rows.isEmpty()) return null
    // The month's length sizes the grid, while the last day, clamped to today, marks how far it is
    // filled.
    return Quilt(rows, month.lengthOfMonth(), last.dayOfMonth)
}

/** Stats for the year plate: journaled days, longest run, habits kept and notes finished in the year. */
fun List<DomainEvent>.plateStatsForYear(year: Int, today: LocalDate): PlateStats {
    val habits = plateHabitsForYear(year, today)
    // The period length is the year's length, 365 or 366.
    return PlateStats(
        Plate.YEAR, year.toString(),
        daysWritten = journaledDaysInYear(year).size,
        daysPossible = Year.of(year).length(),
        streak = longestStreakIn(year),
        habitCount = habits.count,
        timesKept = habits.timesKept,
        finished = notesFinishedIn(year).map { it.note },
    )
}

/** Whether there is a journal entry on the given date. */
fun List<DomainEvent>.hasEntryOn(date: LocalDate): Boolean = journaledDays().contains(date.toEpochDay())

/** The date spelled out over three lines: "Sunday, the\nseventh\nof September". */
fun dateInWords(date: LocalDate): String {
    // Names are always in English here, unlike the month plate, which takes a locale.
    val day = date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
    val month = date.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
    return "$day, the\n${ordinalWords(date.dayOfMonth)}\nof $month"
}

/**
 * Stats for a single day: whether it was written, the run ending on it, the habits completed that day,
 * and the names of completed habits that weren't finished on it. The last flag is set when this day is
 * the only journaled day.
 */
fun List<DomainEvent>.plateStatsForDay(date: LocalDate): PlateStats {
    val written = journaledDays()
    val names = activeHabits().associate { it.id to it.name }
    val finishedIds = habitsFinishedOn(date)
    val kept = completedHabitIdsOn(date)
    // On a single day, habitCount and timesKept are both the number of habits completed.
    return PlateStats(
        plate = Plate.DAY,
        period = dateInWords(date),
        daysWritten = if (date.toEpochDay() in written) 1 else 0,
        daysPossible = 1,
        streak = written.runEndingOn(date),
        habitCount = kept.size,
        timesKept = kept.size,
        finished = finishedNotesOn(date).map { it.note },
        kept = kept.filterNot { it in finishedIds }.mapNotNull { names[it] },
        firstEver = written.size == 1 && date.toEpochDay() in written,
    )
}

/** Stats for the month plate, with the month's quilt attached. */
fun List<DomainEvent>.plateStatsForMonth(
    month: YearMonth, today: LocalDate, locale: Locale = Locale.ENGLISH,
): PlateStats {
    val habits = plateHabitsForMonth(month, today)
    val finished = notesFinishedIn(month.year)
        .filter { YearMonth.from(LocalDate.ofEpochDay(it.epochDay)) == month }
        .map { it.note }
    // The run ends on the month's last day or today, whichever is earlier. It counts back over all
    // journaled days, so it can reach into earlier months.
    return PlateStats(
        Plate.MONTH, "${month.month.getDisplayName(TextStyle.FULL, locale)}\n${month.year}",
        daysWritten = journaledDaysIn(month.year, month.monthValue).size,
        daysPossible = month.lengthOfMonth(),
        streak = journaledDays().runEndingOn(minOf(month.atEndOfMonth(), today)),
        habitCount = habits.count,
        timesKept = habits.timesKept,
        finished = finished,
        quilt = quiltForMonth(month, today),
    )
}

package dev.jocelyn.oneline.slices.stats

import dev.jocelyn.oneline.core.DomainEvent
import dev.jocelyn.oneline.slices.habits.HabitPeriod
import dev.jocelyn.oneline.slices.habits.activeHabits
import dev.jocelyn.oneline.slices.habits.completedHabitIdsOn
import dev.jocelyn.oneline.slices.journal.journalStreak
import dev.jocelyn.oneline.slices.journal.journaledDaysIn
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.min

/** Per-month journaled-day counts for the given months, in the order given. */
fun List<DomainEvent>.entriesPerMonth(months: List<YearMonth>): List<MonthCount> =
    months.map { month -> MonthCount(month, journaledDaysIn(month.year, month.monthValue).size) }

/** How many of [month]'s days have a journal entry. */
fun List<DomainEvent>.entriesInMonth(month: YearMonth): Int =
    journaledDaysIn(month.year, month.monthValue).size

/** The current journaling streak as of [today]. */
fun List<DomainEvent>.currentStreak(today: LocalDate): Int =
    journalStreak(today)

/**
 * Per-habit consistency for [month], measured according to the period of the
 * habit's config in force on the month's last counted day:
 *
 *  - DAILY: days completed versus active days (days journaled or with any habit
 *    completed), up to today for the current month.
 *  - WEEKLY: for each Mon–Sun week the month touches, completions capped at the
 *    habit's target, summed, against target × weeks-touched.
 *  - MONTHLY: completions capped at the target, against the target.
 *
 * Returns one stat per active habit; none for a future month. Habits created after
 * the month are left out unless they were completed in it.
 */
fun List<DomainEvent>.habitStatsForMonth(
    month: YearMonth,
    today: LocalDate,
): List<HabitMonthStat> {
    // A future month has no counted days, so no stats are produced.
    if (month.isAfter(YearMonth.from(today))) return emptyList()
    // The current month counts only up to today; a past month counts all its days.
    val lastDay = if (month == YearMonth.from(today)) today.dayOfMonth else month.lengthOfMonth()

    // Days that were journaled or had any habit completed (the daily denominator),
    // and each habit's completion days.
    val activeDays = HashSet<Int>()
    val donePerHabit = HashMap<String, MutableSet<Int>>()
    for (epoch in journaledDaysIn(month.year, month.monthValue)) {
        val day = LocalDate.ofEpochDay(epoch).dayOfMonth
        // Journaled days after today are dropped so they don't inflate the daily denominator.
        if (day in 1..lastDay) activeDays += day
    }
    for (day in 1..lastDay) {
        val ids = completedHabitIdsOn(month.atDay(day))
        if (ids.isNotEmpty()) activeDays += day
        ids.forEach { donePerHabit.getOrPut(it) { mutableSetOf() } += day }
    }
    val dailyPossible = activeDays.size
    // Keys each day by its week's Monday as an epoch day. A 31-day month starting on Sunday
    // touches 6 weeks.
    val weeksTouched = (1..lastDay).map { day ->
        val date = month.atDay(day)
        date.minusDays((date.dayOfWeek.value - 1).toLong()).toEpochDay()
    }.toHashSet().size

    return activeHabits().mapNotNull { habit ->
        val doneDays = donePerHabit[habit.id] ?: emptySet()
        val done = doneDays.size
        // Compares year and month only, so a habit created on any day of the month counts as
        // existing.
        val existedAtMonthEnd = (habit.createdOn.year < month.year ||
            (habit.createdOn.year == month.year && habit.createdOn.monthValue <= month.monthValue))
        if (!existedAtMonthEnd && done == 0) return@mapNotNull null
        // A mid-month period or target change applies to the whole month.
        val config = habit.configOn(month.atDay(lastDay))
        val (hit, possible) = when (config.period) {
            // Every daily habit shares the same denominator, including days it wasn't done.
            HabitPeriod.DAILY -> done to dailyPossible
            HabitPeriod.WEEKLY -> {
                val perWeek = doneDays.groupingBy { day ->
                    val date = month.atDay(day)
                    date.minusDays((date.dayOfWeek.value - 1).toLong()).toEpochDay()
                }.eachCount()
                // With target 3 and 5 weeks touched, possible is 15. A week with 5 completions
                // adds only 3.
                perWeek.values.sumOf { min(it, config.target) } to (config.target * weeksTouched)
            }
            // Target 2 with 4 completions gives 2 of 2.
            HabitPeriod.MONTHLY -> min(done, config.target) to config.target
        }
        HabitMonthStat(habit.name, hit, possible, config.period)
    }
}

/*
 * Checks the stats lens. lensPeriods lays out the week or month columns, and habitLenses puts each
 * habit into a trend band with a note comparing it with its own earlier periods. Logs are built
 * from small helpers that create habits, named by their id, and mark completions on 2025 dates.
 */
package dev.jocelyn.oneline.stats

import dev.jocelyn.oneline.core.DomainEvent
import dev.jocelyn.oneline.slices.habits.HabitCompleted
import dev.jocelyn.oneline.slices.habits.HabitCreated
import dev.jocelyn.oneline.slices.habits.HabitPeriod
import dev.jocelyn.oneline.slices.stats.Grain
import dev.jocelyn.oneline.slices.stats.TrendBand
import dev.jocelyn.oneline.slices.stats.habitLenses
import dev.jocelyn.oneline.slices.stats.lensPeriods
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

/** The lens's periods and how each habit is grouped and noted against its own past. */
class LensTest {
    private fun day(month: Int, d: Int) = LocalDate.of(2025, month, d).toEpochDay()
    private fun created(id: String, from: Long, period: HabitPeriod = HabitPeriod.DAILY, target: Int = 1) =
        HabitCreated(id, id, from, period, target)
    private fun kept(id: String, month: Int, vararg days: Int) = days.map { HabitCompleted(id, day(month, it)) }

    @Test
    fun weeksEndWithTheWeekOfTodayAndMarkEachNewMonth() {
        val weeks = lensPeriods(Grain.WEEK, YearMonth.of(2025, 9), LocalDate.of(2025, 9, 10), Locale.ENGLISH)
        // There are seven week columns, each labelled by its first day. With today on 10
        // September, the last week starts Monday 8 September, so the first starts 28 July.
        assertEquals(listOf("28", "4", "11", "18", "25", "1", "8"), weeks.map { it.label })
        // A month mark appears on the first column and on each week where a new month's label
        // begins: 4 August and 1 September.
        assertEquals(listOf("JUL", "AUG", null, null, null, "SEP", null), weeks.map { it.monthMark })
        // The last week ends on Sunday 14 September, which is past today.
        assertEquals(LocalDate.of(2025, 9, 14), weeks.last().end)

        // With February 2025 shown, the six month columns end at February and start at September
        // 2024. The year mark sits on the first column and on January.
        val months = lensPeriods(Grain.MONTH, YearMonth.of(2025, 2), LocalDate.of(2025, 9, 10), Locale.ENGLISH)
        assertEquals(listOf("Sep", "Oct", "Nov", "Dec", "Jan", "Feb"), months.map { it.label })
        assertEquals(listOf("2024", null, null, null, "2025", null), months.map { it.monthMark })
    }

    @Test
    fun habitsFallIntoStrongSlippingNewAndQuietWithTheirNotes() {
        val since = day(3, 1)
        // Strong is kept twice a month from April to September. Slipping is kept five times in
        // April and May, then once a month. Quiet is kept three times in April and May only. New
        // is created on 10 September, and Idle is never kept.
        val log: List<DomainEvent> = listOf(
            created("Quiet", since), created("Idle", since), created("New", day(9, 10)),
            created("Slipping", since), created("Strong", since),
        ) + (4..9).flatMap { kept("Strong", it, 1, 2) } +
            kept("Slipping", 4, 1, 2, 3, 4, 5) + kept("Slipping", 5, 1, 2, 3, 4, 5) +
            (6..9).flatMap { kept("Slipping", it, 1) } +
            kept("Quiet", 4, 1, 2, 3) + kept("Quiet", 5, 1, 2, 3) + kept("New", 9, 10, 11)

        // Viewed by month for September, with today set to 15 September.
        val lenses = log.habitLenses(Grain.MONTH, YearMonth.of(2025, 9), LocalDate.of(2025, 9, 15), Locale.ENGLISH)

        assertEquals(listOf("Strong", "Slipping", "New", "Quiet", "Idle"), lenses.map { it.name })
        assertEquals(
            listOf(TrendBand.STRONG, TrendBand.SLIPPING, TrendBand.NEW, TrendBand.QUIET, TrendBand.QUIET),
            lenses.map { it.band },
        )
        // Each note fits its band: Strong's best month, Slipping's fall from its best of 5 in
        // April, New's count so far, Quiet's last kept month, and "not kept yet" for a habit with
        // no completions.
        assertEquals(
            listOf("best month was April", "down from 5 in April", "kept 2 times so far", "nothing since May", "not kept yet"),
            lenses.map { it.note },
        )
        // New existed only in the last of the six month columns, the month it was created.
        assertEquals(listOf(false, false, false, false, false, true), lenses[2].bars.map { it.existed })
        assertEquals(5, lenses[1].best)
    }

    @Test
    fun aWeeklyHabitIsJudgedByItsTargetInFinishedWeeks() {
        // Gym is weekly with a target of 2. It is kept once in the week of 25 August, twice in the
        // week of 1 September and once in the week of 8 September.
        val log: List<DomainEvent> = listOf(created("Gym", day(3, 1), HabitPeriod.WEEKLY, target = 2)) +
            kept("Gym", 8, 26) + kept("Gym", 9, 1, 2, 9)

        val gym = log.habitLenses(Grain.WEEK, YearMonth.of(2025, 9), LocalDate.of(2025, 9, 10), Locale.ENGLISH).single()

        // Only the week of 1 September meets the target. The note counts six weeks, leaving out
        // the week that holds today.
        assertEquals("weekly · met in 1 of 6 weeks", gym.note)
        assertEquals(listOf(false, false, false, false, false, true, false), gym.bars.map { it.met })
        assertEquals(true, gym.bars.last().inProgress)
    }
}

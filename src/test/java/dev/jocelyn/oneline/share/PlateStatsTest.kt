/*
 * Builds one fixed log of notes, habit creations and completions, then checks the whole PlateStats
 * that the day, month and year builders derive from it as of 7 September 2025. The log holds a
 * blank note, a completion dated after today and a finished note from August. The expected numbers
 * therefore also show what each period leaves out.
 */
package dev.jocelyn.oneline.share

import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.slices.habits.HabitCompleted
import dev.jocelyn.oneline.slices.habits.HabitCreated
import dev.jocelyn.oneline.slices.journal.NoteWritten
import dev.jocelyn.oneline.slices.share.Plate
import dev.jocelyn.oneline.slices.share.PlateStats
import dev.jocelyn.oneline.slices.share.Quilt
import dev.jocelyn.oneline.slices.share.QuiltRow
import dev.jocelyn.oneline.slices.share.plateStatsForDay
import dev.jocelyn.oneline.slices.share.plateStatsForMonth
import dev.jocelyn.oneline.slices.share.plateStatsForYear
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The numbers each plate is worded from, read from one log as of Sunday 7 September 2025. */
@RunWith(AndroidJUnit4::class)
class PlateStatsTest {
    /**
     * Gives the epoch day of a 2025 date, which is the form the events store their day in.
     */
    private fun day(month: Int, d: Int) = LocalDate.of(2025, month, d).toEpochDay()
    private val today = LocalDate.of(2025, 9, 7)

    /**
     * The blank note on 5 September breaks the run, so the run ending today covers only 6 and 7
     * September. The Run completion on 9 September is after today.
     */
    private val log = listOf(
        NoteWritten(day(8, 30), "a"), NoteWritten(day(8, 31), "b"), NoteWritten(day(9, 1), "c"),
        NoteWritten(day(9, 5), "  "), NoteWritten(day(9, 6), "d"), NoteWritten(day(9, 7), "e"),
        HabitCreated("run", "Run", day(8, 1)), HabitCreated("read", "Read", day(8, 1)),
        HabitCreated("swim", "Swim", day(8, 1)),
        HabitCompleted("run", day(9, 6)), HabitCompleted("run", day(9, 7)), HabitCompleted("run", day(9, 9)),
        HabitCompleted("read", day(8, 20), note = "Emma", noteFinished = true),
        HabitCompleted("read", day(9, 7), note = "Dune", noteFinished = true),
        HabitCompleted("swim", day(8, 31)),
    )

    @Test
    fun dayPlateCountsTheRunEndingOnItAndNamesHabitsKeptButNotFinished() {
        // Only 7 September counts. Run and Read were both kept, giving habitCount 2 and timesKept
        // 2. Read's note, Dune, was finished, so it goes to finished, and kept names only Run.
        assertEquals(
            PlateStats(
                Plate.DAY, "Sunday, the\nseventh\nof September", daysWritten = 1, daysPossible = 1,
                streak = 2, habitCount = 2, timesKept = 2, finished = listOf("Dune"), kept = listOf("Run"),
            ),
            log.plateStatsForDay(today),
        )
        // When today's line is the only note in the log, the day is flagged firstEver. The main
        // log's expected value leaves firstEver at its default.
        assertTrue(listOf(NoteWritten(day(9, 7), "e")).plateStatsForDay(today).firstEver)
    }

    @Test
    fun monthPlateStopsAtTodayAndCarriesTheQuilt() {
        // September has written days 1, 6 and 7, since 5 is blank, so daysWritten is 3 of 30. The
        // completion on 9 September is past today, which leaves timesKept at 3. Swim was kept only
        // in August, so it has no quilt row. Read's row marks day 7 as finished, and the quilt
        // ends with the month's 30 days and today's day, 7.
        assertEquals(
            PlateStats(
                Plate.MONTH, "September\n2025", daysWritten = 3, daysPossible = 30, streak = 2,
                habitCount = 2, timesKept = 3, finished = listOf("Dune"),
                quilt = Quilt(listOf(QuiltRow("Run", setOf(6, 7)), QuiltRow("Read", setOf(7), setOf(7))), 30, 7),
            ),
            log.plateStatsForMonth(YearMonth.of(2025, 9), today),
        )
    }

    @Test
    fun yearPlateTakesTheLongestRunAndEveryBookFinished() {
        // The longest run is 30 August to 1 September, three days, which beats the two-day run
        // ending today. All five completions up to today count, and both finished notes are named.
        assertEquals(
            PlateStats(
                Plate.YEAR, "2025", daysWritten = 5, daysPossible = 365, streak = 3,
                habitCount = 3, timesKept = 5, finished = listOf("Dune", "Emma"),
            ),
            log.plateStatsForYear(2025, today),
        )
    }
}

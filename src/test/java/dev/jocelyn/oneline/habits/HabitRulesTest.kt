/*
 * Checks the pure habit projections over plain event lists, with no app, store or screen involved.
 * habitViews folds a log into per-habit period counts, streaks and a seven-day strip as of a fixed
 * day. The per-day readers return completions, notes, finishes and set-asides. Each test builds
 * its list in log order and reads the result for the 16th.
 */
package dev.jocelyn.oneline.habits

import dev.jocelyn.oneline.slices.habits.HabitArchived
import dev.jocelyn.oneline.slices.habits.HabitCompleted
import dev.jocelyn.oneline.slices.habits.HabitCreated
import dev.jocelyn.oneline.slices.habits.HabitNoteFinished
import dev.jocelyn.oneline.slices.habits.HabitNoteSetAside
import dev.jocelyn.oneline.slices.habits.HabitNotesRecorded
import dev.jocelyn.oneline.slices.habits.HabitPeriod
import dev.jocelyn.oneline.slices.habits.HabitReconfigured
import dev.jocelyn.oneline.slices.habits.HabitRenamed
import dev.jocelyn.oneline.slices.habits.HabitUncompleted
import dev.jocelyn.oneline.slices.habits.ReadNote
import dev.jocelyn.oneline.slices.habits.completedHabitIdsOn
import dev.jocelyn.oneline.slices.habits.finishedNotesOn
import dev.jocelyn.oneline.slices.habits.habitNotesOn
import dev.jocelyn.oneline.slices.habits.habitViews
import dev.jocelyn.oneline.slices.habits.notesOn
import dev.jocelyn.oneline.slices.habits.setAsideNotesOn
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the habits projections rest on. */
class HabitRulesTest {
    // A Wednesday: its week began on Monday the 14th, its month on the 1st.
    private val today = LocalDate.of(2026, 12, 16)
    /**
     * Habit events carry epoch days, so a day of the month is turned into one. day(1) - 40 lands
     * in an earlier month.
     */
    private fun day(date: Int) = LocalDate.of(2026, 12, date).toEpochDay()

    @Test
    fun weeklyAndMonthlyHabitsCountTheirDaysInTheCurrentPeriodOnly() {
        val log = listOf(
            HabitCreated("w", "Swim", day(1) - 40, HabitPeriod.WEEKLY, 3),
            HabitCompleted("w", day(13)),
            HabitCompleted("w", day(14)),
            HabitCompleted("w", day(16)),
            HabitCreated("m", "Call home", day(1) - 40, HabitPeriod.MONTHLY, 2),
            HabitCompleted("m", day(1) - 1),
            HabitCompleted("m", day(1)),
            HabitCreated("d", "Stretch", day(1) - 40),
            // A reconfiguration effective later than another, logged first, still wins.
            HabitReconfigured("d", HabitPeriod.WEEKLY, 4, day(10)),
            HabitReconfigured("d", HabitPeriod.MONTHLY, 5, day(5)),
        )
        // With today the 16th and the week starting on the 14th, weekly "w" counts the 14th and
        // 16th but not the 13th, giving 2. Monthly "m" counts only the 1st, giving 1. For "d", the
        // reconfiguration effective on the 10th outranks the one effective on the 5th, even though
        // it was logged first.
        val views = log.habitViews(today).associateBy { it.habit.id }
        assertEquals(2, views.getValue("w").periodDone)
        assertEquals(1, views.getValue("m").periodDone)
        assertEquals(HabitPeriod.WEEKLY to 4, views.getValue("d").habit.let { it.period to it.target })
    }

    @Test
    fun aStreakCountsBackFromTodayAndIsZeroWhenTodayIsNotDone() {
        val log = listOf(
            HabitCreated("a", "Run", day(1)),
            HabitCreated("b", "Read", day(1)),
        ) + listOf(day(11), day(14), day(15), day(16)).map { HabitCompleted("a", it) } +
            listOf(day(14), day(15)).map { HabitCompleted("b", it) }
        val views = log.habitViews(today).associateBy { it.habit.id }
        // "a" is done on the 14th, 15th and 16th but not the 13th, so its streak is 3 and the 11th
        // is left out. lastWeek covers the 10th through the 16th, oldest first, which gives the
        // pattern false, true, false, false, true, true, true.
        assertEquals(3, views.getValue("a").streak)
        assertEquals(listOf(false, true, false, false, true, true, true), views.getValue("a").lastWeek)
        // "b" was done on the two days before today but not today, so its streak is 0 rather than
        // 2.
        assertEquals(0, views.getValue("b").streak)
        assertEquals(false, views.getValue("b").doneToday)
    }

    @Test
    fun untickingADayLeavesItNotDoneAndClearsItsNotesFinishesAndSetAsides() {
        val d = day(16)
        val log = listOf(
            HabitCreated("h", "Reading", d),
            HabitCompleted("h", d),
            HabitNotesRecorded("h", d, listOf(ReadNote("Dune"))),
            HabitNoteFinished("h", d, "Emma"),
            HabitNoteSetAside("h", d, "Ulysses"),
            HabitUncompleted("h", d),
        )
        // The uncompletion removes the day's notes, finish and set-aside along with the tick. It
        // does so whether they are read for one habit and day or for all habits on today.
        assertTrue(log.completedHabitIdsOn(today).isEmpty())
        assertTrue(log.notesOn("h", d).isEmpty())
        assertTrue(log.habitNotesOn(today).isEmpty())
        assertTrue(log.finishedNotesOn(today).isEmpty())
        assertTrue(log.setAsideNotesOn(today).isEmpty())
    }

    @Test
    fun renamesShowAndArchivedHabitsLeaveTheList() {
        val log = listOf(
            HabitCreated("a", "Run", day(1)),
            HabitCreated("b", "Swim", day(1)),
            HabitRenamed("a", "Morning run"),
            HabitArchived("b"),
            // Events for an archived habit are ignored.
            HabitRenamed("b", "Pool"),
        )
        assertEquals(listOf("Morning run"), log.habitViews(today).map { it.habit.name })
    }
}

/*
 * Feeds hand-built PlateStats to plateText and checks each plate's words: the eyebrow, the period,
 * the spelled-out hero and sub lines, the habits line and how finished notes appear. Counts are
 * written as English words, and singular or plural follows the number. Month plates list finished
 * notes inline. Year plates give a count label and spines. Day plates list the other habits kept,
 * with the finished note added after them.
 */
package dev.jocelyn.oneline.share

import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.slices.share.Plate
import dev.jocelyn.oneline.slices.share.PlateStats
import dev.jocelyn.oneline.slices.share.PlateText
import dev.jocelyn.oneline.slices.share.plateText
import dev.jocelyn.oneline.slices.share.spinesFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The words of each plate, from its stats. */
@RunWith(AndroidJUnit4::class)
class PlateTextTest {

    @Test
    fun monthPlateSpellsTheCountsAndNamesThreeBooksInline() {
        val stats = PlateStats(
            Plate.MONTH, "September\n2025", daysWritten = 23, daysPossible = 30, streak = 4,
            habitCount = 2, timesKept = 1, finished = listOf("A", "B", "C", "D", "E"),
        )
        // With five finished notes, the first three are named and the other two are counted as
        // "and two more". finishedLabel is null when the list is shown inline. A timesKept of 1 is
        // worded as "once".
        assertEquals(
            PlateText(
                eyebrow = "In the month of", period = "September\n2025",
                hero = "twenty-three days\nwere written", sub = "of thirty, and the run\nstands at four.",
                habits = "Two habits, kept once", finishedLabel = null,
                finishedInline = "Finished: A, B, C and two more",
            ),
            plateText(stats),
        )
    }

    @Test
    fun yearPlateIsWarmCountsBooksAndGivesThemSpines() {
        val stats = PlateStats(
            Plate.YEAR, "2025", daysWritten = 1, daysPossible = 365, streak = 1,
            habitCount = 1, timesKept = 12, finished = listOf("Dune"),
        )
        // One written day gives the singular "day" and "was". The year's sub speaks of the longest
        // run rather than the current one, and twelve keeps read "twelve times". The year plate is
        // warm and carries spines built from the same finished list.
        assertEquals(
            PlateText(
                eyebrow = "In the year", period = "2025", hero = "one day\nwas written",
                sub = "of three hundred sixty-five;\nthe longest run, one day.",
                habits = "One habit, kept twelve times", finishedLabel = "One finished", finishedInline = null,
                spines = spinesFor(listOf("Dune")), plate = Plate.YEAR, warm = true,
            ),
            plateText(stats),
        )
    }

    @Test
    fun noRunGivesTheQuietLineAndNoHabitsNoColophon() {
        // A streak of 0 replaces the run sentence with a fixed quiet line. A habitCount of 0
        // leaves the habits line out entirely.
        val text = plateText(PlateStats(Plate.MONTH, "May\n2025", 0, 31, 0, 0, 0, emptyList()))
        assertEquals("and each one is kept here,\nin a book only you read.", text.sub)
        assertEquals(null, text.habits)
    }

    @Test
    fun dayPlateNamesWhatElseWasKept() {
        val first = plateText(
            PlateStats(
                Plate.DAY, "Sunday, the\nseventh\nof September", 1, 1, 1, 4, 4, listOf("Dune"),
                kept = listOf("Run", "Walk", "Swim", "Yoga"), firstEver = true,
            ),
        )
        // On a first-ever day, the hero and sub describe the book being opened. Of four kept
        // habits, three are joined by middle dots plus "and one more", and the finished note
        // follows on its own line.
        assertEquals(
            PlateText(
                eyebrow = "On the day of", period = "Sunday, the\nseventh\nof September",
                hero = "the first line\nwas written", sub = "and the book was opened.", habits = "Also kept",
                finishedLabel = null, finishedInline = "Run · Walk · Swim and one more\nand Dune, finished",
                plate = Plate.DAY, warm = true,
            ),
            first,
        )
        // On a later day with a three-day run and nothing kept or finished, the hero is plain, the
        // sub counts the run, and there is no inline list.
        val later = plateText(PlateStats(Plate.DAY, "d", 1, 1, 3, 0, 0, emptyList()))
        assertEquals("a line\nwas written" to "making three days in a row.", later.hero to later.sub)
        assertEquals(null, later.finishedInline)
    }
}

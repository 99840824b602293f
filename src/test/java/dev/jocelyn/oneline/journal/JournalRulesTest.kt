/*
 * Tests the journal folds over plain event lists: the entry for a day, the timeline, a month's
 * photos, the streak, a month's written days and the history timeline. It also tests
 * migrateLegacyJournalPhotos on a Room store held in memory. The folds follow the last note and
 * photo event for each day. The Android runner supplies the application and the shadowed content
 * resolver that the migration reads from.
 */
package dev.jocelyn.oneline.journal

import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.core.EventDatabase
import dev.jocelyn.oneline.core.EventStore
import dev.jocelyn.oneline.core.PhotoStore
import dev.jocelyn.oneline.journal.JournalTestKit.app
import dev.jocelyn.oneline.journal.JournalTestKit.append
import dev.jocelyn.oneline.journal.JournalTestKit.log
import dev.jocelyn.oneline.journal.JournalTestKit.serve
import dev.jocelyn.oneline.slices.habits.HabitArchived
import dev.jocelyn.oneline.slices.habits.HabitCompleted
import dev.jocelyn.oneline.slices.journal.JournalEntry
import dev.jocelyn.oneline.slices.journal.NoteWritten
import dev.jocelyn.oneline.slices.journal.PhotoAttached
import dev.jocelyn.oneline.slices.journal.PhotoRemoved
import dev.jocelyn.oneline.slices.journal.historyTimeline
import dev.jocelyn.oneline.slices.journal.journalEntryFor
import dev.jocelyn.oneline.slices.journal.journalStreak
import dev.jocelyn.oneline.slices.journal.journalTimeline
import dev.jocelyn.oneline.slices.journal.journaledDaysIn
import dev.jocelyn.oneline.slices.journal.migrateLegacyJournalPhotos
import dev.jocelyn.oneline.slices.journal.photosByDayIn
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The folds the journal screens read, and the legacy photo migration. */
@RunWith(AndroidJUnit4::class)
class JournalRulesTest {
    /**
     * Three consecutive days in one month, so a single photosByDayIn call covers all of them.
     */
    private val d1 = LocalDate.of(2026, 3, 9)
    private val d2 = d1.plusDays(1)
    private val d3 = d1.plusDays(2)

    @Test
    fun theLatestNoteAndPhotoPerDayWinAndARemovalHidesThePhoto() {
        val log = listOf(
            NoteWritten(d1.toEpochDay(), "a"), PhotoAttached(d1.toEpochDay(), "p1"),
            NoteWritten(d1.toEpochDay(), "b"), PhotoAttached(d1.toEpochDay(), "p2"), PhotoRemoved(d1.toEpochDay()),
            PhotoAttached(d2.toEpochDay(), "q1"), PhotoRemoved(d2.toEpochDay()), PhotoAttached(d2.toEpochDay(), "q2"),
            PhotoAttached(d3.toEpochDay(), "r"), PhotoRemoved(d3.toEpochDay()),
        )
        // On d1 note "b" replaces "a", and p2 is removed, so the photo is null. On d2 the removal
        // comes before q2, so q2 stays and the text is empty.
        assertEquals(JournalEntry(d1, "b", null), log.journalEntryFor(d1))
        assertEquals(JournalEntry(d2, "", "q2"), log.journalEntryFor(d2))
        // A day left with neither text nor photo drops out of the timeline.
        assertEquals(listOf(JournalEntry(d2, "", "q2"), JournalEntry(d1, "b", null)), log.journalTimeline())
        // Only photos still attached count: d1's and d3's were removed.
        assertEquals(mapOf(d2.toEpochDay() to "q2"), log.photosByDayIn(2026, 3))
    }

    @Test
    fun theStreakRunsBackFromTheDayAndStopsAtAGap() {
        val today = d1
        val log = listOf(
            PhotoAttached(today.minusDays(4).toEpochDay(), "p"),
            NoteWritten(today.minusDays(3).toEpochDay(), "x"),
            NoteWritten(today.minusDays(2).toEpochDay(), "   "),
            NoteWritten(today.minusDays(1).toEpochDay(), "y"),
            NoteWritten(today.toEpochDay(), "z"),
        )
        // From today, "z" and "y" count, but the whitespace-only note two days back breaks the
        // run, giving 2. From three days back, "x" plus the photo-only day before it give 2. A
        // blank starting day gives 0.
        assertEquals(2, log.journalStreak(today))
        assertEquals(2, log.journalStreak(today.minusDays(3)))
        assertEquals(0, log.journalStreak(today.minusDays(2)))
    }

    @Test
    fun aCalendarMonthCountsOnlyItsOwnWrittenDays() {
        fun day(y: Int, m: Int, d: Int) = LocalDate.of(y, m, d).toEpochDay()
        val log = listOf(
            NoteWritten(day(2024, 1, 31), "x"), NoteWritten(day(2024, 2, 1), "x"),
            NoteWritten(day(2024, 2, 29), "x"), NoteWritten(day(2024, 3, 1), "x"),
            NoteWritten(day(2023, 2, 10), "x"), NoteWritten(day(2024, 2, 5), " "),
            PhotoAttached(day(2024, 2, 7), "p"), PhotoRemoved(day(2024, 2, 7)),
        )
        // Only February days count. Jan 31, Mar 1 and the other year's February are left out, and
        // so is the blank note on the 5th. The leap day 29th is included, and so is the 7th, whose
        // photo was later removed.
        assertEquals(setOf(day(2024, 2, 1), day(2024, 2, 7), day(2024, 2, 29)), log.journaledDaysIn(2024, 2))
    }

    @Test
    fun theHistoryTimelineAddsHabitOnlyDaysOfListedHabitsNewestFirst() {
        val log = listOf(
            NoteWritten(d1.toEpochDay(), "written"),
            HabitCompleted("kept", d1.toEpochDay()),
            HabitCompleted("kept", d3.toEpochDay()),
            HabitCompleted("gone", d2.toEpochDay()),
            HabitArchived("gone"),
            NoteWritten(d1.minusDays(5).toEpochDay(), "earlier"),
        )
        // Habit-only days count only for habits in the passed map, so archived "gone" on d2 drops
        // out. d1 appears once despite both a note and a completion, and the days come newest
        // first.
        assertEquals(
            listOf(d3, d1, d1.minusDays(5)),
            log.historyTimeline(mapOf("kept" to "Kept")).map { it.date },
        )
    }

    @Test
    fun migrationCopiesExternalPhotosInAndSkipsOwnedKeysAndUnreadableOnes() = runBlocking {
        // A log of its own, so the app's start-up migration cannot run over the same events.
        val db = Room.inMemoryDatabaseBuilder(app, EventDatabase::class.java).build()
        // The store reuses the app store's json, so events are encoded the same way.
        val store = EventStore(db.eventDao(), app.container.eventStore.json)
        val bytes = byteArrayOf(9, 8, 7)
        // Something is served only at legacy.jpg, so lost.jpg cannot be read, and owned.jpg is
        // written as an owned key. Only d1 should gain an event.
        store.append(PhotoAttached(d1.toEpochDay(), serve("legacy.jpg", bytes).toString()))
        store.append(PhotoAttached(d2.toEpochDay(), "content://test.gallery/lost.jpg"))
        store.append(PhotoAttached(d3.toEpochDay(), "owned.jpg"))
        val before = store.events.first().size
        migrateLegacyJournalPhotos(app, store)
        // Exactly one event is added: a PhotoAttached for d1 with an owned key whose file holds
        // the served bytes.
        val added = store.events.first().drop(before).single() as PhotoAttached
        assertEquals(d1.toEpochDay(), added.epochDay)
        assertTrue(PhotoStore.isOwnedKey(added.photoUri))
        assertArrayEquals(bytes, PhotoStore.fileForKey(app, added.photoUri).readBytes())

        // A second run appends nothing more, so the migration does not copy the same photo twice.
        migrateLegacyJournalPhotos(app, store)
        assertEquals(before + 1, store.events.first().size)
        db.close()
    }
}

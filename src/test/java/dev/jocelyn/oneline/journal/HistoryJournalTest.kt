/*
 * Drives the History tab and the Day screen in a fixed 393×851 dp window, with events seeded
 * through JournalTestKit. It checks the timeline's layout order by on-screen position, calendar
 * paging by arrows and swipes, and editing a past day's text and photo through the picker. Every
 * date is relative to CurrentDay, so the fixtures fall last month or two months back.
 */
package dev.jocelyn.oneline.journal

import dev.jocelyn.oneline.AppTestKit
import dev.jocelyn.oneline.AppTestKit.openTab
import dev.jocelyn.oneline.AppTestKit.shows
import dev.jocelyn.oneline.AppTestKit.until
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.Dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.MainActivity
import dev.jocelyn.oneline.core.CurrentDay
import dev.jocelyn.oneline.core.PhotoStore
import dev.jocelyn.oneline.journal.JournalTestKit.append
import dev.jocelyn.oneline.journal.JournalTestKit.dayHeader
import dev.jocelyn.oneline.journal.JournalTestKit.log
import dev.jocelyn.oneline.journal.JournalTestKit.monthTitle
import dev.jocelyn.oneline.journal.JournalTestKit.pick
import dev.jocelyn.oneline.journal.JournalTestKit.saveMark
import dev.jocelyn.oneline.journal.JournalTestKit.serve
import dev.jocelyn.oneline.journal.JournalTestKit.tap
import dev.jocelyn.oneline.slices.habits.HabitCompleted
import dev.jocelyn.oneline.slices.habits.HabitCreated
import dev.jocelyn.oneline.slices.journal.NoteWritten
import dev.jocelyn.oneline.slices.journal.PhotoAttached
import dev.jocelyn.oneline.slices.journal.PhotoRemoved
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The History tab (timeline and calendar) and the Day screen it opens. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w393dp-h851dp")
class HistoryJournalTest {
    @get:Rule(order = 0) val freshViewModels = AppTestKit.freshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val today = CurrentDay.refresh()
    private val lastMonth = today.minusMonths(1)

    /**
     * Bounds are taken in root coordinates and unclipped, so nodes pushed off-screen still have a
     * position to order by.
     */
    private fun top(text: String): Dp = rule.onNodeWithText(text).getUnclippedBoundsInRoot().top

    @Test
    fun theTimelineListsDaysNewestFirstUnderMonthHeadersAndOpensADay() {
        val older = lastMonth.withDayOfMonth(10)
        val newer = lastMonth.withDayOfMonth(20)
        // Two months back, so this day's month header comes below last month's. The habit is
        // created the day before so it exists on that day.
        val habitDay = today.minusMonths(2).withDayOfMonth(5)
        append(
            HabitCreated("h1", "Reading", habitDay.toEpochDay() - 1),
            NoteWritten(older.toEpochDay(), "older line"),
            HabitCompleted("h1", habitDay.toEpochDay(), note = "Dune", noteFinished = true),
            NoteWritten(newer.toEpochDay(), "newer line"),
        )
        rule.openTab("History")
        rule.shows("newer line")
        // Month header, its days newest first, then the earlier month's header and its habit-only day.
        val order = listOf(monthTitle(lastMonth), "newer line", "older line", monthTitle(habitDay), "Dune")
        // Sorting the labels by their top edge and comparing with the list shows they appear top
        // to bottom in exactly this order.
        assertEquals(order, order.sortedBy { top(it) })
        // A completion carrying a finished note shows the finish mark and the habit's name on its
        // timeline day.
        rule.onNodeWithText("✓ FINISHED").assertExists()
        rule.onNodeWithText("Reading").assertExists()

        rule.tap("newer line")
        rule.shows(dayHeader(newer))
    }

    @Test
    fun theCalendarStepsAndSwipesBetweenMonthsCountsEntriesAndOpensPastDaysOnly() {
        append(
            NoteWritten(lastMonth.withDayOfMonth(2).toEpochDay(), "a"),
            NoteWritten(lastMonth.withDayOfMonth(3).toEpochDay(), "b"),
            PhotoAttached(lastMonth.withDayOfMonth(4).toEpochDay(), "k.jpg"),
        )
        rule.openTab("History")
        rule.tap("Calendar")
        // The calendar opens on the current month.
        rule.shows(monthTitle(today))
        rule.tap("‹")
        rule.shows(monthTitle(lastMonth))
        // Two notes and one photo on three different days give 3 entries.
        rule.shows("3 entries this month")
        // A swipe from right of centre to left of it pages forward one month; swipeRight pages
        // back.
        rule.onRoot().performTouchInput { swipeLeft(centerX + 150f, centerX - 150f) }
        rule.shows(monthTitle(today))
        rule.tap("›")
        // Every day of next month lies ahead, so tapping one opens nothing.
        rule.tap("15")
        // Next month has no entries, and the Day screen did not open on the tap.
        rule.onNodeWithText("0 entries this month").assertExists()
        rule.onRoot().performTouchInput { swipeRight(centerX - 150f, centerX + 150f) }
        rule.shows(monthTitle(today))
        // Two swipes back go from next month to this month, then to last month.
        rule.onRoot().performTouchInput { swipeRight(centerX - 150f, centerX + 150f) }
        rule.shows(monthTitle(lastMonth))
        // The 9th of last month has no entry, yet it is past, so it still opens its Day screen.
        rule.tap("9")
        rule.shows(dayHeader(lastMonth.withDayOfMonth(9)))
    }

    @Test
    fun aPastDayIsEditedOnItsPage() {
        val day = lastMonth.withDayOfMonth(12)
        val epochDay = day.toEpochDay()
        append(NoteWritten(epochDay, "old words"))
        rule.openTab("History")
        rule.tap("old words")
        rule.shows(dayHeader(day))
        rule.tap("Edit")
        rule.onNodeWithText("What happened on this day?").assertExists()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("new words")
        // saveMark is the untitled clickable beside the text field.
        rule.onNode(saveMark).performClick()
        // The edit appears as a new NoteWritten at the end of the log; the old event stays where
        // it was.
        rule.until { log().last() == NoteWritten(epochDay, "new words") }
        // Edit showing again means the page has left editing.
        rule.shows("Edit")

        rule.tap("Edit")
        rule.tap("Add a photo")
        rule.pick(serve("day.jpg", byteArrayOf(7)))
        rule.shows(hasContentDescription("This day's photo"))
        // Tapping the present photo launches the picker again, so the next pick replaces it.
        rule.onNodeWithContentDescription("This day's photo").performClick()
        rule.pick(serve("again.jpg", byteArrayOf(8)))
        rule.until { log().filterIsInstance<PhotoAttached>().size == 2 }
        // Both attachments record owned keys rather than the served content URIs.
        assertTrue(log().filterIsInstance<PhotoAttached>().all { it.epochDay == epochDay && PhotoStore.isOwnedKey(it.photoUri) })
        rule.tap("Remove photo")
        // Removal needs this further tap before PhotoRemoved is logged.
        rule.tap("Got it")
        rule.until { log().last() == PhotoRemoved(epochDay) }
        rule.shows("Add a photo")
    }
}

/*
 * Drives the Today tab through MainActivity and checks the event log it leaves behind. A written
 * line is stored trimmed and a blank one clears the day. A picked photo is copied into the photo
 * store and attached, removal waits for a confirmation, and the day's first line asks for the
 * notification permission when reminders are on. Each test seeds the log with append, acts through
 * the composed UI, then reads back with log(), using rule.until to poll until the save has landed.
 * Rule order 0 makes freshViewModels the outer rule, so its setup runs before MainActivity is
 * launched.
 */
package dev.jocelyn.oneline.journal

import dev.jocelyn.oneline.AppTestKit
import dev.jocelyn.oneline.AppTestKit.shows
import dev.jocelyn.oneline.AppTestKit.until
import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.MainActivity
import dev.jocelyn.oneline.core.CurrentDay
import dev.jocelyn.oneline.core.PhotoStore
import dev.jocelyn.oneline.journal.JournalTestKit.app
import dev.jocelyn.oneline.journal.JournalTestKit.append
import dev.jocelyn.oneline.journal.JournalTestKit.log
import dev.jocelyn.oneline.journal.JournalTestKit.pick
import dev.jocelyn.oneline.journal.JournalTestKit.saveMark
import dev.jocelyn.oneline.journal.JournalTestKit.serve
import dev.jocelyn.oneline.journal.JournalTestKit.tap
import dev.jocelyn.oneline.slices.journal.NoteWritten
import dev.jocelyn.oneline.slices.journal.PhotoAttached
import dev.jocelyn.oneline.slices.journal.PhotoRemoved
import dev.jocelyn.oneline.slices.reminders.ReminderEnabledChanged
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Today tab: the line, the photo slot and what follows the day's first line. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w393dp-h851dp")
class TodayJournalTest {
    @get:Rule(order = 0) val freshViewModels = AppTestKit.freshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read calls CurrentDay.refresh() again and yields the current epoch day.
     * Seeds and expected events are keyed by it; for example, today - 1 is yesterday's day number.
     */
    private val today get() = CurrentDay.refresh().toEpochDay()

    /**
     * Replaces the editor's text rather than adding to it, saves, then blocks until the log has
     * grown. The size is read before the click, so a save that lands quickly is still seen. onNode
     * expects exactly one node with a set-text action and fails if there are several.
     */
    private fun writeLine(text: String) {
        val before = log().size
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNode(saveMark).performClick()
        rule.until { log().size > before }
    }

    @Test
    fun writingTodaysLineSavesItTrimmedCountsTheStreakAndSpacesClearIt() {
        // Seeding a line for yesterday gives the streak a previous day, so today's save must read
        // as two days.
        append(NoteWritten(today - 1, "yesterday"))
        rule.tap("Write it here…")
        // The surrounding spaces are there to show that the stored NoteWritten carries only the
        // trimmed text.
        writeLine("  a quiet walk  ")
        assertEquals(NoteWritten(today, "a quiet walk"), log().last())
        rule.shows("2 days")
        rule.tap("a quiet walk")
        // A whitespace-only line is not dropped: it is recorded as an empty NoteWritten for today,
        // and the placeholder comes back.
        writeLine("   ")
        assertEquals(NoteWritten(today, ""), log().last())
        rule.shows("Write it here…")
    }

    @Test
    fun thePickedPhotoIsCopiedInAndAttachedAndAFailedCopyAppendsNothing() {
        // These exact bytes are later compared with the copied file, which shows the content was
        // copied rather than referenced.
        val bytes = byteArrayOf(1, 2, 3, 4)
        rule.tap("Add today's photo")
        rule.pick(serve("first.jpg", bytes))
        rule.until { log().any { it is PhotoAttached } }
        val first = log().filterIsInstance<PhotoAttached>().single()
        assertEquals(today, first.epochDay)
        // The event holds a store key, not the picked URI; fileForKey resolves that key inside the
        // app's photo folder, where the copy must match the served bytes.
        assertArrayEquals(bytes, PhotoStore.fileForKey(app, first.photoUri).readBytes())

        // Tapping the photo replaces it; a source that cannot be read leaves the log as it was.
        rule.shows(hasContentDescription("Today's photo"))
        rule.onNodeWithContentDescription("Today's photo").performClick()
        // This URI was never registered through serve, so the picker hands back a source the copy
        // cannot read.
        rule.pick(android.net.Uri.parse("content://test.gallery/unreadable.jpg"))
        rule.onNodeWithContentDescription("Today's photo").performClick()
        rule.pick(serve("second.jpg", byteArrayOf(5, 6)))
        // Exactly two attachments at this point shows that the unreadable pick appended nothing
        // between them.
        rule.until { log().filterIsInstance<PhotoAttached>().size == 2 }
        val second = log().filterIsInstance<PhotoAttached>().last()
        // The replacement gets its own owned key, so the first photo's file is not overwritten.
        assertTrue(PhotoStore.isOwnedKey(second.photoUri) && second.photoUri != first.photoUri)
        // The folder holds exactly the two copies: the failed copy left no file behind, and
        // replacing the photo did not delete the first one.
        assertEquals(setOf(first.photoUri, second.photoUri), PhotoStore.dir(app).list()!!.toSet())
    }

    @Test
    fun removingThePhotoAsksFirstThenEmptiesTheSlot() {
        // Seeding the log is enough to fill the slot and show its remove action.
        append(PhotoAttached(today, "kept.jpg"))
        rule.shows("Remove photo")
        rule.tap("Remove photo")
        rule.onNodeWithText("Remove this photo?").assertExists()
        // Opening the dialog alone appends nothing; PhotoRemoved has to wait for the confirmation.
        assertTrue(log().none { it is PhotoRemoved })
        rule.tap("Got it")
        rule.until { log().last() == PhotoRemoved(today) }
        rule.shows("Add today's photo")
    }

    @Test
    fun theFirstLineOffersSharingAndAsksForNotificationsWhenRemindersAreOn() {
        // Reminders are switched on first, because the permission request only follows the first
        // line when they are on.
        append(ReminderEnabledChanged(true))
        // No permission was requested at launch, so any later request is caused by the first line.
        assertNull(shadowOf(rule.activity).lastRequestedPermission)
        rule.tap("Write it here…")
        writeLine("the first one")
        rule.shows("The first line is written.")
        // The request follows the save asynchronously, so it is polled for rather than read at
        // once.
        rule.until { shadowOf(rule.activity).lastRequestedPermission != null }
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList(),
        )
    }
}

/*
 * Exercises the Habits screens inside MainActivity against the app's real event store, and asserts
 * on the events the UI logs. Tests seed the store with append and then look for text on screen. Or
 * they act through the UI and then wait in logged for the expected event, because appends do not
 * land at once. Every seeded day is offset from today, which is read from CurrentDay once per test
 * instance.
 */
package dev.jocelyn.oneline.habits

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.AppTestKit
import dev.jocelyn.oneline.MainActivity
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.core.CurrentDay
import dev.jocelyn.oneline.core.DomainEvent
import dev.jocelyn.oneline.slices.habits.HabitArchived
import dev.jocelyn.oneline.slices.habits.HabitCompleted
import dev.jocelyn.oneline.slices.habits.HabitCreated
import dev.jocelyn.oneline.slices.habits.HabitKind
import dev.jocelyn.oneline.slices.habits.HabitNoteFinished
import dev.jocelyn.oneline.slices.habits.HabitNoteSetAside
import dev.jocelyn.oneline.slices.habits.HabitNotesRecorded
import dev.jocelyn.oneline.slices.habits.HabitPeriod
import dev.jocelyn.oneline.slices.habits.HabitReconfigured
import dev.jocelyn.oneline.slices.habits.HabitRenamed
import dev.jocelyn.oneline.slices.habits.HabitUncompleted
import dev.jocelyn.oneline.slices.habits.HabitsViewModel
import dev.jocelyn.oneline.slices.habits.ReadNote
import dev.jocelyn.oneline.slices.habits.finishedNotesOn
import dev.jocelyn.oneline.slices.habits.notesOn
import dev.jocelyn.oneline.slices.journal.NoteWritten
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The habits jobs, driven from MainActivity on the app's own event log. */
// No screen-size qualifier: with one, Robolectric never settles a dialog that holds a text field
// (robolectric/robolectric#8460).
@RunWith(AndroidJUnit4::class)
class HabitsJobsTest {
    @get:Rule(order = 0) val fresh = AppTestKit.freshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read once as the test is built. Seeded events and expected events both use this epoch day.
     */
    private val today = CurrentDay.refresh().toEpochDay()
    /**
     * A getter, so each use looks up the store on the application current at that moment.
     */
    private val store get() = ApplicationProvider.getApplicationContext<OneLineApp>().container.eventStore

    /**
     * Blocks for the first emission of the store's events flow, a snapshot of the whole log.
     */
    private fun log(): List<DomainEvent> = runBlocking { store.events.first() }
    private fun append(vararg events: DomainEvent) = runBlocking { events.forEach { store.append(it) } }

    private fun shows(text: String) = with(AppTestKit) { rule.shows(text) }

    /**
     * Waits through AppTestKit.until for any logged event to match. It follows UI actions whose
     * events are appended asynchronously.
     */
    private fun logged(predicate: (DomainEvent) -> Boolean) = with(AppTestKit) { rule.until { log().any(predicate) } }

    private fun openTab(label: String) = with(AppTestKit) { rule.openTab(label) }

    /**
     * Types into the single node that accepts text; onNode fails if there are none or several.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    @Test
    fun theTabListsEachHabitWithCadenceProgressAndStreakOrSaysThereAreNone() {
        // The empty state is checked first, so the test also shows that appended events reach an
        // already open tab.
        openTab("Habits")
        shows("No habits yet. Add one to start.")
        append(
            HabitCreated("h1", "Run", today - 5),
            HabitCompleted("h1", today - 1),
            HabitCompleted("h1", today),
            HabitCreated("h2", "Swim", today - 5, HabitPeriod.WEEKLY, 3),
            HabitCompleted("h2", today),
        )
        shows("Run")
        // The appends fold one by one; Swim's week count comes with the last of them.
        shows("3×/week · 1 this week")
        // "2 day streak" comes from Run's completions yesterday and today.
        rule.onNodeWithText("Daily").assertExists()
        rule.onNodeWithText("2 day streak").assertExists()
        rule.onNodeWithText("3×/week · 1 this week").assertExists()
        rule.onNodeWithText("No habits yet. Add one to start.").assertDoesNotExist()
    }

    @Test
    fun theAddDialogAddsAWeeklyHabitWithItsTargetAndIgnoresABlankName() {
        openTab("Habits")
        rule.onNodeWithText("+ Add habit").performClick()
        // Tapping Add with no name must leave the dialog open and log no HabitCreated.
        rule.onNodeWithText("Add").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("New habit").assertExists()
        assertTrue(log().none { it is HabitCreated })

        type("Swim")
        rule.onNodeWithText("Weekly").performClick()
        // One tap on "+" lifts the weekly target to the 2 asserted below. It is scrolled to first
        // because it may lie below the visible part of the dialog.
        rule.onNodeWithText("+").performScrollTo().performClick()
        rule.onNodeWithText("Add").performClick()
        logged { it is HabitCreated }
        val created = log().filterIsInstance<HabitCreated>().single()
        // Besides name, period and target, the dialog logs promptNote and lookUpNote as false and
        // kind as PLAIN when they are left alone.
        assertEquals(listOf("Swim", HabitPeriod.WEEKLY, 2, false, false, HabitKind.PLAIN),
            listOf(created.name, created.period, created.target, created.promptNote, created.lookUpNote, created.kind))
        shows("2×/week · 0 this week")
    }

    @Test
    fun tappingAHabitTicksAndUnticksItUnlessItAsksForANote() {
        // h2 asks for a note, which changes what a tap on it does.
        append(HabitCreated("h1", "Walk", today), HabitCreated("h2", "Journal", today, promptNote = true))
        openTab("Habits")
        shows("Walk")
        rule.onNodeWithText("Walk").performClick()
        logged { it == HabitCompleted("h1", today) }
        // A second tap on a ticked habit logs an uncompletion for the same day.
        rule.onNodeWithText("Walk").performClick()
        logged { it == HabitUncompleted("h1", today) }

        rule.onNodeWithText("Journal").performClick()
        shows("Add a note (optional)")
        // The note-asking habit opens a dialog instead of ticking, and nothing is logged until it
        // is saved.
        assertTrue(log().none { it is HabitCompleted && it.habitId == "h2" })
    }

    @Test
    fun aNoteIsRecordedWithTheTickAndReplacingItSetsTheOldOneAside() {
        append(HabitCreated("h1", "Journal", today, promptNote = true))
        openTab("Habits")
        shows("Journal")
        rule.onNodeWithText("Journal").performClick()
        type("ten pages")
        rule.onNodeWithText("Save").performClick()
        logged { it == HabitNotesRecorded("h1", today, listOf(ReadNote("ten pages"))) }
        // Saving the note also logs the completion, so one Save both ticks and records.
        assertTrue(HabitCompleted("h1", today) in log())

        // Ticked with a note: the dialog edits that note, with undo and write-later offered.
        rule.onNodeWithText("Journal").performClick()
        shows("Write later")
        rule.onNodeWithText("Undo").assertExists()
        rule.onNode(hasSetTextAction()).performTextClearance()
        type("twelve pages")
        rule.onNodeWithText("Save").performClick()
        // Replacing the note logs the old text as set aside. notesOn then holds only the new note.
        logged { it == HabitNoteSetAside("h1", today, "ten pages") }
        assertEquals(listOf(ReadNote("twelve pages")), log().notesOn("h1", today))
    }

    @Test
    fun finishingAProjectRecordsTheFinishForTheDay() {
        append(HabitCreated("p1", "Knitting", today, promptNote = true, kind = HabitKind.PROJECT))
        openTab("Habits")
        shows("Knitting")
        rule.onNodeWithText("Knitting").performClick()
        shows("What you're on")
        type("Scarf")
        // The dialog's only toggleable node marks the project finished, and its label turns into
        // "Finished: Scarf".
        rule.onNode(isToggleable()).performClick()
        shows("Finished: Scarf")
        rule.onNodeWithText("Save").performClick()
        logged { it == HabitNoteFinished("p1", today, "Scarf") }
        assertTrue(HabitCompleted("p1", today) in log())
        // finishedNotesOn takes a LocalDate, so CurrentDay's current date is passed instead of the
        // epoch day.
        assertEquals(listOf("Scarf"), log().finishedNotesOn(CurrentDay.date.value).map { it.note })
    }

    @Test
    fun theEditSheetRenamesReconfiguresAndArchives() {
        append(HabitCreated("h1", "Run", today - 2))
        openTab("Habits")
        shows("Run")
        rule.onNodeWithText("Edit").performClick()
        shows("Edit habit")
        rule.onNode(hasSetTextAction()).performTextClearance()
        type("Morning run")
        rule.onNodeWithText("Weekly").performClick()
        rule.onNodeWithText("Save").performClick()
        // The test waits only for the reconfiguration, and expects the rename to be in the log by
        // then. The reconfiguration takes effect today and keeps target 1.
        logged { it is HabitReconfigured }
        assertTrue(HabitRenamed("h1", "Morning run") in log())
        assertTrue(HabitReconfigured("h1", HabitPeriod.WEEKLY, 1, today) in log())
        shows("1×/week · 0 this week")

        rule.onNodeWithText("Edit").performClick()
        // Archive can sit below the fold of the sheet, so it is scrolled into view before the
        // click.
        rule.onNodeWithText("Archive").performScrollTo().performClick()
        logged { it == HabitArchived("h1") }
        shows("No habits yet. Add one to start.")
        rule.onNodeWithText("Morning run").assertDoesNotExist()
    }

    @Test
    fun theViewModelPinsADailyTargetToOneAndKeepsOthersAtLeastOne() {
        // The ViewModel is fetched from the activity's provider, the instance the activity's
        // screens share. Its calls are made on the UI thread.
        val vm = ViewModelProvider(rule.activity)[HabitsViewModel::class.java]
        rule.runOnUiThread {
            vm.addHabit("Stretch", HabitPeriod.DAILY, target = 5)
            vm.addHabit("Swim", HabitPeriod.MONTHLY, target = 0)
        }
        with(AppTestKit) { rule.until { log().count { it is HabitCreated } == 2 } }
        val byName = log().filterIsInstance<HabitCreated>().associate { it.name to it.target }
        // A daily target of 5 is pinned to 1, and a monthly target of 0 is raised to 1.
        assertEquals(mapOf("Stretch" to 1, "Swim" to 1), byName)

        // Reconfiguring to DAILY with a target of 4 is pinned to 1 as well.
        rule.runOnUiThread { vm.reconfigure(log().filterIsInstance<HabitCreated>().first().habitId, HabitPeriod.DAILY, 4) }
        logged { it is HabitReconfigured }
        assertEquals(1, log().filterIsInstance<HabitReconfigured>().single().target)
    }

    @Test
    fun todaysHabitsRowTicksAHabit() {
        // No tab is opened, so the habit is found on the screen the activity starts on, scrolled
        // into view.
        append(HabitCreated("h1", "Walk", today))
        shows("Walk")
        rule.onNodeWithText("Walk").performScrollTo().performClick()
        logged { it == HabitCompleted("h1", today) }
    }

    @Test
    fun aPastDayShowsItsHabitNotesAndTicksHabitsForThatDayWhileEditing() {
        val day = today - 3
        append(
            HabitCreated("h1", "Reading", day - 1),
            HabitCreated("h2", "Walk", day - 1),
            NoteWritten(day, "a quiet day"),
            HabitCompleted("h1", day),
            HabitNotesRecorded("h1", day, listOf(ReadNote("Dune"))),
        )
        openTab("History")
        shows("a quiet day")
        rule.onNodeWithText("a quiet day").performClick()
        shows("Dune")
        // In read mode, the past day lists only the habits done that day, so Walk is absent. Edit
        // shows Walk, and ticking it logs a completion for that past day, not today.
        rule.onNodeWithText("Walk").assertDoesNotExist()

        rule.onNodeWithText("Edit").performClick()
        shows("Walk")
        rule.onNodeWithText("Walk").performClick()
        logged { it == HabitCompleted("h2", day) }
    }
}

/*
 * Drives the Stats tab of the running app under Robolectric. It sets today to 10 September 2025,
 * appends notes and habits, and checks the month's insights, the habit lenses and the year's
 * finished notes. It also checks switching to the year grain and stepping between months. The
 * events go in after the tab is open, so the test first waits for the finished title "Dune" to
 * show before its other checks.
 */
package dev.jocelyn.oneline.stats

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.AppTestKit
import dev.jocelyn.oneline.AppTestKit.openTab
import dev.jocelyn.oneline.AppTestKit.shows
import dev.jocelyn.oneline.MainActivity
import dev.jocelyn.oneline.share.append
import dev.jocelyn.oneline.share.setToday
import dev.jocelyn.oneline.slices.habits.HabitCompleted
import dev.jocelyn.oneline.slices.habits.HabitCreated
import dev.jocelyn.oneline.slices.journal.NoteWritten
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class StatsScreenTest {
    @get:Rule(order = 0) val fresh = AppTestKit.freshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun insightsShowTheMonthTheStreakTheLensesAndTheYearsFinishedNotes() {
        val day = { d: Int -> LocalDate.of(2025, 9, d).toEpochDay() }
        setToday(LocalDate.of(2025, 9, 10))
        rule.openTab("Stats")
        // There are six September lines, on 1, 2, 5, 8, 9 and 10, plus one in August. Morning run
        // is created in July and Reading on 5 September, and both are kept on 9 September.
        append(
            NoteWritten(LocalDate.of(2025, 8, 20).toEpochDay(), "august"),
            *listOf(1, 2, 5, 8, 9, 10).map { NoteWritten(day(it), "line $it") }.toTypedArray(),
            HabitCreated("run", "Morning run", LocalDate.of(2025, 7, 1).toEpochDay()),
            HabitCreated("read", "Reading", day(5)),
            HabitCompleted("run", day(9)), HabitCompleted("read", day(9), note = "Dune", noteFinished = true),
        )
        rule.shows("Dune")

        rule.onNodeWithText("September 2025").assertExists()
        // Six entries: the tile and this month's bar; a run of three days.
        rule.onAllNodesWithText("6").assertCountEquals(2)
        rule.onNodeWithText("entries this month").assertExists()
        // The current run is 8, 9 and 10 September, three days.
        rule.onNodeWithText("3").assertExists()
        rule.onNodeWithText("ENTRIES OVER TIME").assertExists()
        rule.onNodeWithText("Still strong").assertExists()
        rule.onNodeWithText("Morning run").assertExists()
        rule.onNodeWithText("Not enough history yet").assertExists()
        rule.onNodeWithText("FINISHED IN 2025").assertExists()
        rule.onNodeWithText("1 finished").assertExists()

        // Switching the lens to Year changes its caption to compare each habit with its own best
        // year.
        rule.onNodeWithText("Year").performScrollTo().performClick()
        rule.onNodeWithText("Each habit against its own best year — never against the others.").assertExists()

        // ‹ steps back to August, which has a single entry, so the label turns singular.
        rule.onNodeWithText("‹").performScrollTo().performClick()
        rule.onNodeWithText("August 2025").assertExists()
        rule.onNodeWithText("entry this month").assertExists()
        rule.onNodeWithText("›").performClick()
        // The second tap leaves the month at September, since it does not move past today's month.
        rule.onNodeWithText("›").performClick()
        rule.onNodeWithText("September 2025").assertExists()
    }
}

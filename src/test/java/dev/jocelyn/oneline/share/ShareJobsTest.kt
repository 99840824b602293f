/*
 * Runs the whole app under Robolectric at a fixed phone size and drives three share flows through
 * the Compose UI: from the Stats tab, from the day's first line and from the December
 * year-in-review offer. Each test sets today or writes through the UI, and may append events to
 * the running app's log. It then opens the share sheet, picks a period or format and checks the
 * pixel size of the PNG the share intent carries. The sheet is a dialog, so its texts are matched
 * only below a dialog node, apart from the same words on the screen behind.
 */
package dev.jocelyn.oneline.share

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.AppTestKit
import dev.jocelyn.oneline.AppTestKit.openTab
import dev.jocelyn.oneline.AppTestKit.shows
import dev.jocelyn.oneline.MainActivity
import dev.jocelyn.oneline.slices.habits.HabitCompleted
import dev.jocelyn.oneline.slices.habits.HabitCreated
import dev.jocelyn.oneline.slices.journal.NoteWritten
import dev.jocelyn.oneline.slices.share.YearReviewDismissal
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Sharing plates and the year's cards from the running app, down to the PNG offered. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class ShareJobsTest {
    /**
     * Order 0 makes this rule wrap the activity rule, so fresh view models are set up before the
     * activity starts.
     */
    @get:Rule(order = 0) val fresh = AppTestKit.freshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun sheetText(text: String) = hasText(text) and hasAnyAncestor(isDialog())

    private fun inSheet(text: String) = rule.onNode(sheetText(text))

    @Test
    fun statsSharePillSharesTheShownMonthInTheChosenFormat() {
        setToday(LocalDate.of(2025, 9, 10))
        rule.openTab("Stats")
        // The events are appended after the tab is open. The singular "entry this month" then
        // reflects the one September note, which shows the screen has read them before Share is
        // tapped.
        append(
            NoteWritten(LocalDate.of(2025, 8, 20).toEpochDay(), "august"),
            NoteWritten(LocalDate.of(2025, 9, 9).toEpochDay(), "september"),
        )
        rule.shows("entry this month")
        rule.onNodeWithText("Share").performClick()
        inSheet("This month").assertExists()
        // ‹ moves the sheet back one month, from September to August.
        inSheet("‹").performClick()
        inSheet("August 2025").assertExists()
        // The 4:5 format gives a 1080 by 1350 image.
        inSheet("4:5").performClick()
        assertEquals(1080 to 1350, rule.shareCardAndReadPngSize())

        // Choosing Year in the sheet links to the year in review, which opens "Your 2025".
        inSheet("Year").performClick()
        inSheet("See the year in review ›").performClick()
        rule.shows("Your 2025")
    }

    @Test
    fun theDaysFirstLineOffersTheDayPlate() {
        // Nothing is appended here. The day's first line is typed and saved through the UI, after
        // which the day plate is offered.
        rule.shows("Write it here…")
        rule.onNodeWithText("Write it here…").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("A quiet walk")
        // The ✓ beside the field: the one clickable there with no words.
        rule.onNode(
            hasClickAction() and hasAnySibling(hasSetTextAction()) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.Text),
        ).performClick()
        rule.shows("Share the day")
        rule.onNodeWithText("Share the day").performScrollTo().performClick()
        inSheet("Today").assertExists()
        // The day plate is square, 1080 by 1080.
        assertEquals(1080 to 1080, rule.shareCardAndReadPngSize())
    }

    @Test
    fun decemberOffersTheYearInReviewWhoseCardsShareAndNotNowIsRemembered() {
        // Today is set to 16 December 2026, inside the December offer window, and the log holds
        // lines on two days of that year.
        val day = { m: Int, d: Int -> LocalDate.of(2026, m, d).toEpochDay() }
        setToday(LocalDate.of(2026, 12, 16))
        append(
            NoteWritten(day(3, 2), "one"), NoteWritten(day(3, 3), "two"),
            HabitCreated("run", "Run", day(1, 1)), HabitCompleted("run", day(3, 2)),
            HabitCompleted("run", day(3, 3), note = "Dune", noteFinished = true),
        )
        rule.shows("Look back at 2026")
        rule.onNodeWithText("Look back at 2026").performClick()
        // The offer shows from the first appended line on, and the sheet follows the log as the rest fold in.
        rule.shows(sheetText("Two days, written down"))
        inSheet("Two days, written down").assertExists()
        // The year-review card is 1080 by 1920.
        assertEquals(1080 to 1920, rule.shareCardAndReadPngSize())

        inSheet("Close").performClick()
        // "Not now" hides the offer and records 2026 as the dismissed year, which
        // YearReviewDismissal reads back through the application context.
        rule.onNodeWithText("Not now").performClick()
        rule.onNodeWithText("Look back at 2026").assertDoesNotExist()
        assertEquals(2026, YearReviewDismissal.dismissedYear(ApplicationProvider.getApplicationContext()))
    }
}

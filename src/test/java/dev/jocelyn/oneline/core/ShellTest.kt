/*
 * Drives MainActivity through its bottom bar and its logo. It checks that each tab shows its own
 * screen's marker text, and that the logo opens a dialog listing raw event type names, which Close
 * dismisses. The view-model reset rule has order 0 and the compose rule order 1, so each test gets
 * fresh view models before the activity launches.
 */
package dev.jocelyn.oneline.core

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.AppTestKit
import dev.jocelyn.oneline.AppTestKit.shows
import dev.jocelyn.oneline.MainActivity
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.slices.appearance.ThemeChanged
import dev.jocelyn.oneline.slices.appearance.ThemeMode
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule(order = 0) val freshViewModels = AppTestKit.freshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A label such as "Habits" can sit on more than one node, so the click goes to the one
     * clickable match. filterToOne fails the test if none or several match.
     */
    private fun tab(label: String) {
        rule.onAllNodesWithText(label).filterToOne(hasClickAction()).performClick()
    }

    @Test
    fun bottomBarTabsOpenTheirScreens() {
        rule.shows("What's one thing about today?")
        tab("Habits")
        rule.shows("+ Add habit")
        tab("History")
        rule.shows("Timeline")
        tab("Stats")
        rule.shows("ENTRIES OVER TIME")
        tab("Today")
        rule.shows("What's one thing about today?")
    }

    @Test
    fun logoOpensTheRawLog() {
        // The event is written straight to the app's store, so the log dialog has a known entry
        // whose type name can be looked for.
        runBlocking { (rule.activity.application as OneLineApp).container.eventStore.append(ThemeChanged(ThemeMode.DARK)) }
        rule.onNodeWithContentDescription("One Line").performClick()
        rule.shows("appearance.theme_changed")
        rule.onNodeWithText("Close").performClick()
        // Closing must remove the name from every node, so the check counts all matches rather
        // than one.
        rule.onAllNodesWithText("appearance.theme_changed").assertCountEquals(0)
    }
}

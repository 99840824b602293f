package dev.jocelyn.oneline

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/** What every test that drives MainActivity needs under Robolectric. */
object AppTestKit {
    /**
     * Robolectric makes a new application for each test, but AndroidViewModelFactory keeps the first
     * one it was given in a static, so later tests' view-models would read the first test's log.
     * Forgets it before the activity starts: `@get:Rule(order = 0)`, the compose rule `order = 1`.
     */
    fun freshViewModels() = object : ExternalResource() {
        override fun before() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }
    }

    /** Waits for [condition], running the main looper meanwhile: the view-models and the log's flows post to it. */
    fun AndroidComposeTestRule<*, *>.until(condition: () -> Boolean) =
        waitUntil(10_000) { waitForIdle(); condition() }

    fun AndroidComposeTestRule<*, *>.shows(text: String, substring: Boolean = false) = shows(hasText(text, substring))

    /** Waits until a node that [matcher] picks is on screen. */
    fun AndroidComposeTestRule<*, *>.shows(matcher: SemanticsMatcher) =
        until { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Opens a bottom-bar tab once the shell is up (the lock gate shows a loading face first). */
    fun AndroidComposeTestRule<*, *>.openTab(label: String) {
        shows(label)
        onNode(hasText(label) and hasClickAction()).performClick()
    }
}

package dev.jocelyn.oneline.books

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.AppTestKit
import dev.jocelyn.oneline.MainActivity
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.core.CurrentDay
import dev.jocelyn.oneline.core.DomainEvent
import dev.jocelyn.oneline.slices.books.BASE_URL_PROPERTY
import dev.jocelyn.oneline.slices.books.BookNoteSuggestions
import dev.jocelyn.oneline.slices.books.noteLabel
import dev.jocelyn.oneline.slices.books.parseOpenLibrary
import dev.jocelyn.oneline.slices.habits.HabitCreated
import dev.jocelyn.oneline.slices.habits.HabitKind
import dev.jocelyn.oneline.slices.habits.HabitNoteLookupChanged
import dev.jocelyn.oneline.slices.habits.HabitNotesRecorded
import dev.jocelyn.oneline.slices.habits.ReadNote
import dev.jocelyn.oneline.stubs.openlibrary.OpenLibraryStub
import dev.jocelyn.oneline.ui.NoteLookup
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Book lookup in a reading habit's note dialog, against the Open Library stand-in. */
// No screen-size qualifier: with one, Robolectric never settles a dialog that holds a text field
// (robolectric/robolectric#8460).
@RunWith(AndroidJUnit4::class)
class BookLookupTest {
    @get:Rule(order = 0) val fresh = AppTestKit.freshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val today = CurrentDay.refresh().toEpochDay()
    private val store get() = ApplicationProvider.getApplicationContext<OneLineApp>().container.eventStore
    private lateinit var stub: OpenLibraryStub

    @Before fun startStub() {
        stub = OpenLibraryStub().start()
        System.setProperty(BASE_URL_PROPERTY, stub.baseUrl)
    }

    @After fun stopStub() {
        stub.close()
        System.clearProperty(BASE_URL_PROPERTY)
    }

    private fun log(): List<DomainEvent> = runBlocking { store.events.first() }

    private fun shows(text: String) = with(AppTestKit) { rule.shows(text) }

    private fun logged(event: DomainEvent) = with(AppTestKit) { rule.until { event in log() } }

    /** Adds a books habit and opens its note dialog from the Habits tab. */
    private fun openNoteDialog(lookUp: Boolean) {
        runBlocking {
            store.append(HabitCreated("b1", "Reading", today, promptNote = true, lookUpNote = lookUp, kind = HabitKind.BOOKS))
        }
        with(AppTestKit) { rule.openTab("Habits") }
        shows("Reading")
        rule.onNodeWithText("Reading").performClick()
        shows("Which book")
    }

    @Test
    fun switchingTheLookupOnAndPickingATitleKeepsItsWorkRef() {
        openNoteDialog(lookUp = false)
        shows("Look titles up online")
        rule.onNodeWithText("Look titles up online").performClick()
        logged(HabitNoteLookupChanged("b1", true))

        rule.onNode(hasSetTextAction()).performTextInput("pride")
        val label = noteLabel("Pride and Prejudice", "Jane Austen")
        shows(label)
        rule.onNodeWithText(label).performClick()
        rule.onNodeWithText("Save").performClick()
        logged(HabitNotesRecorded("b1", today, listOf(ReadNote(label, "openlibrary:OL1001W"))))
    }

    @Test
    fun anUnreachableBookListSaysSoAndTheNoteCanStillBeWritten() {
        // The stand-in answers 404 under any other path.
        System.setProperty(BASE_URL_PROPERTY, stub.baseUrl + "/gone")
        openNoteDialog(lookUp = true)
        rule.onNode(hasSetTextAction()).performTextInput("pride")
        // The lookup first waits out its debounce on the compose test clock, which a wait moves only a
        // frame per poll: move the clock until the lookup is asked, then wait for its answer.
        val unreachable = "Couldn't reach the book list \u2014 type it yourself."
        fun seen(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        rule.mainClock.advanceTimeUntil { seen("Looking up titles\u2026") || seen(unreachable) }
        shows(unreachable)
        rule.onNodeWithText("Save").performClick()
        logged(HabitNotesRecorded("b1", today, listOf(ReadNote("pride"))))
    }

    @Test
    fun fewerThanThreeCharactersSearchNothing() = runBlocking {
        assertEquals(NoteLookup.Answered(emptyList()), BookNoteSuggestions.lookUp(" Em "))
        val found = BookNoteSuggestions.lookUp("Emm") as NoteLookup.Answered
        assertEquals(listOf(noteLabel("Emma", "Jane Austen")), found.suggestions.map { it.label })
    }

    @Test
    fun parsingDropsUntitledDocsCopesWithMissingFieldsAndRejectsNonJson() {
        val body = """{"docs":[
            {"key":"/works/OL9W","author_name":["Nobody"]},
            {"title":"Walden"},
            {"key":"/works/OL1002W","title":"Emma","author_name":["Jane Austen"],"first_publish_year":1815}
        ]}"""
        val answer = parseOpenLibrary(body) as NoteLookup.Answered
        assertEquals(listOf("Walden", noteLabel("Emma", "Jane Austen")), answer.suggestions.map { it.label })
        assertEquals(listOf(null, "openlibrary:OL1002W"), answer.suggestions.map { it.ref })
        assertEquals(null, answer.suggestions.first().detail)
        assertEquals(NoteLookup.Unavailable, parseOpenLibrary("<html>busy</html>"))
    }
}

package dev.jocelyn.oneline.journal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.jocelyn.oneline.AppTestKit.shows
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.core.DomainEvent
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** Shared steps of the journal tests: the app's log, the ✓ of an editable line, the photo picker. */
internal object JournalTestKit {
    val app: OneLineApp get() = ApplicationProvider.getApplicationContext()

    fun log(): List<DomainEvent> = runBlocking { app.container.eventStore.events.first() }

    fun append(vararg events: DomainEvent) = runBlocking { events.forEach { app.container.eventStore.append(it) } }

    /** The ✓ beside an editing line: the clickable without text next to the text field. */
    val saveMark = hasClickAction() and hasAnySibling(hasSetTextAction()) and
        SemanticsMatcher("has no text") { !it.config.contains(SemanticsProperties.Text) && !it.config.contains(SemanticsProperties.EditableText) }

    /** Serves [bytes] at a content URI, as a gallery app would. */
    fun serve(name: String, bytes: ByteArray): Uri = Uri.parse("content://test.gallery/$name").also {
        shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes))
    }

    /** Answers the photo picker the screen just launched with [uri]. */
    fun AndroidComposeTestRule<*, *>.pick(uri: Uri) {
        val shadow = shadowOf(activity)
        val started = shadow.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitForIdle()
    }

    fun AndroidComposeTestRule<*, *>.tap(text: String) {
        shows(text)
        onNodeWithText(text).performClick()
    }

    /** The Day screen's header for [date], e.g. "March 3, 2026". */
    fun dayHeader(date: LocalDate) =
        "${date.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${date.dayOfMonth}, ${date.year}"

    fun monthTitle(date: LocalDate) = "${date.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${date.year}"
}

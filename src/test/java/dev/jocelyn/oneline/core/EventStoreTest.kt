package dev.jocelyn.oneline.core

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.slices.appearance.ThemeChanged
import dev.jocelyn.oneline.slices.appearance.ThemeMode
import dev.jocelyn.oneline.slices.journal.NoteWritten
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EventStoreTest {

    private val store = ApplicationProvider.getApplicationContext<OneLineApp>().container.eventStore

    @Test
    fun appendedEventsComeBackDecodedInOrderAndBadRowsAreSkipped() = runBlocking {
        store.append(NoteWritten(epochDay = 20_000, text = "first"))
        store.append(ThemeChanged(ThemeMode.DARK))
        store.merge(listOf(EventRecord(type = "gone.kind", payload = """{"type":"gone.kind"}""", occurredAt = 1)))

        assertEquals(
            listOf(NoteWritten(epochDay = 20_000, text = "first"), ThemeChanged(ThemeMode.DARK)),
            store.events.first(),
        )
        val rows = store.records.first()
        assertEquals(listOf("journal.note_written", "appearance.theme_changed", "gone.kind"), rows.map { it.type })
    }

    @Test
    fun mergeSkipsRowsAlreadyHeldAndInsertsTheRestUnderFreshSeqs() = runBlocking {
        store.append(NoteWritten(epochDay = 1, text = "kept"))
        val held = store.snapshot().single()
        val foreign = EventRecord(seq = held.seq, type = "journal.note_written",
            payload = """{"type":"journal.note_written","epochDay":2,"text":"new"}""", occurredAt = 5)

        assertEquals(1, store.merge(listOf(held.copy(seq = 99), foreign)))
        assertEquals(0, store.merge(listOf(foreign)))

        val rows = store.snapshot()
        assertEquals(2, rows.size)
        assertEquals(listOf(held.seq, held.seq + 1), rows.map { it.seq })
        assertEquals(NoteWritten(epochDay = 2, text = "new"), store.events.first().last())
    }
}

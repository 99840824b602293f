package dev.jocelyn.oneline.slices.habits

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.jocelyn.oneline.core.DomainEvent
import dev.jocelyn.oneline.ui.LocalNoteSuggestions
import dev.jocelyn.oneline.ui.NoteLookup
import dev.jocelyn.oneline.ui.NoteSuggestion
import dev.jocelyn.oneline.ui.theme.faint
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.terracotta
import kotlinx.coroutines.delay

/** Pause after the last keystroke before titles are looked up, so typing sends one query. */
private const val LOOKUP_DEBOUNCE_MS = 300L

/**
 * The habit note dialog for [pending]: an AlertDialog around [HabitNoteDialogContent]. Confirming
 * ticks with the note, adds it to a ticked day, or replaces the note being edited.
 */
@Composable
internal fun HabitNoteDialog(
    pending: PendingNote,
    log: List<DomainEvent>,
    vm: HabitsViewModel,
    today: Long,
    onDismiss: () -> Unit,
) {
    val suggestions = LocalNoteSuggestions.current
    val note = remember { mutableStateOf(pending.initialNote) }
    val ref = remember { mutableStateOf(pending.initialRef) }
    val picked = remember { mutableStateOf<String?>(pending.initialNote.ifBlank { null }) }
    val finishedTitle = remember { mutableStateOf<String?>(null) }
    val finishedRef = remember { mutableStateOf<String?>(null) }
    val options = remember { mutableStateOf<List<NoteSuggestion>>(emptyList()) }
    val looking = remember { mutableStateOf(false) }
    val unreachable = remember { mutableStateOf(false) }
    // The habit's lookup switch as it was when the dialog opened; the offer turns it on here too.
    val online = remember { mutableStateOf(pending.lookUpNote == true) }

    val local = remember(log, note.value) {
        log.recentNotesFor(pending.habitId)
            .filter { it.identity !in pending.excludeIdentities }
            .matching(note.value)
    }

    LaunchedEffect(note.value, online.value) {
        looking.value = false
        unreachable.value = false
        options.value = emptyList()
        val query = note.value
        // A value just picked or pre-filled is not searched again.
        if (!pending.tracksBooks || !online.value || query.isBlank() || query == picked.value) return@LaunchedEffect
        delay(LOOKUP_DEBOUNCE_MS)
        looking.value = true
        when (val answer = suggestions.lookUp(query)) {
            is NoteLookup.Answered -> options.value = answer.suggestions
            NoteLookup.Unavailable -> unreachable.value = true
        }
        looking.value = false
    }

    val content = HabitNoteDialogContent(
        isProject = pending.isProject,
        tracksBooks = pending.tracksBooks,
        onUntick = if (pending.ticked) {
            {
                vm.toggle(pending.habitId, pending.epochDay)
                onDismiss()
            }
        } else null,
        onSetAside = if (pending.editing) {
            {
                vm.setAside(pending.habitId, pending.epochDay, pending.initialNote, pending.initialRef)
                onDismiss()
            }
        } else null,
        initialNote = pending.initialNote,
        local = local,
        onlineAllowed = online.value,
        onEnableLookup = {
            online.value = true
            vm.setNoteLookup(pending.habitId, true)
        },
        remote = options.value,
        finishedTitle = finishedTitle,
        note = note,
        ref = ref,
        picked = picked,
        finishedRef = finishedRef,
        options = options,
        today = today,
        looking = looking,
        unreachable = unreachable,
    )

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(pending.habitName, fontFamily = FontFamily.Serif) },
        text = { content() },
        confirmButton = {
            TextButton(onClick = {
                val entry = NoteEntry(note.value.trim(), ref.value, finishedTitle.value, finishedRef.value)
                when {
                    !pending.ticked -> vm.toggle(pending.habitId, pending.epochDay, entry)
                    pending.editing -> vm.record(
                        pending.habitId,
                        pending.epochDay,
                        entry,
                        replacing = ReadNote(pending.initialNote, pending.initialRef),
                    )
                    // alsoRead ignores a blank note, so a bare finish goes through record.
                    entry.note.isBlank() -> vm.record(pending.habitId, pending.epochDay, entry)
                    else -> vm.alsoRead(pending.habitId, pending.epochDay, entry)
                }
                onDismiss()
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** The note field's placeholder, worded for what the habit is asking for. */
@Composable
internal fun habitNoteDialogPlaceholder(tracksBooks: Boolean, isProject: Boolean, finishedTitle: MutableState<String?>) {
    val text = when {
        finishedTitle.value != null && tracksBooks -> "The next book"
        finishedTitle.value != null -> "What comes next"
        tracksBooks -> "Book title"
        isProject -> "What you're working on"
        else -> "A few words"
    }
    Text(text, color = faint)
}

/** "Finished" switch for a project's note; once on, it shows the [title] that was finished. */
@Composable
internal fun FinishedToggle(isFinished: Boolean, title: String?, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Switch(checked = isFinished, onCheckedChange = onChange)
        Text(
            text = if (isFinished && title != null) "Finished: $title" else "Finished",
            color = ink,
            fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif,
        )
    }
}

/** How long ago a note was written, in days, as a suggestion's detail line. */
internal fun writtenAgo(epochDay: Long, today: Long): String = when (val days = today - epochDay) {
    0L -> "today"
    1L -> "yesterday"
    else -> "$days days ago"
}

/** One tappable suggestion: its label with the detail line under it. */
@Composable
internal fun SuggestionRow(suggestion: NoteSuggestion, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
    ) {
        Text(suggestion.label, color = ink, fontSize = 15.sp, fontFamily = FontFamily.SansSerif)
        suggestion.detail?.let { Text(it, color = muted, fontSize = 12.sp, fontFamily = FontFamily.SansSerif) }
    }
}

/**
 * A one-line status under the note field; [busy] adds a still dot rather than a spinner, whose
 * endless animation would keep the screen from ever settling.
 */
@Composable
internal fun LookupStatus(text: String, busy: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (busy) Box(Modifier.size(8.dp).clip(CircleShape).background(terracotta))
        Text(text, color = muted, fontSize = 12.sp, fontFamily = FontFamily.SansSerif)
    }
}

/** Offers to switch on the online title lookup for a books habit that has it off. */
@Composable
internal fun LookupOffer(onEnable: () -> Unit) {
    TextButton(onClick = onEnable) {
        Text("Look titles up online", color = terracotta, fontSize = 13.sp)
    }
}

/*
 * Lays out the habit note dialog as one Compose column whose inputs write into MutableState
 * holders passed in by the caller, so the caller reads the results from note, ref, picked,
 * finishedTitle and finishedRef. Picking a suggestion sets note, ref and picked together, and
 * typing clears ref and picked again. For projects, the finished toggle moves the note and its ref
 * into the finished fields and back. Suggestion rows, the lookup status and the offer to enable
 * lookup appear only for projects.
 */
package dev.jocelyn.oneline.slices.habits

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.jocelyn.oneline.ui.NoteSuggestion
import dev.jocelyn.oneline.ui.theme.muted

// Body of the habit note dialog: the note field, the finished toggle, the undo and
// set-aside buttons and the suggestion rows.
internal class HabitNoteDialogContent(
    private val isProject: Boolean,
    private val tracksBooks: Boolean,
    private val onUntick: (() -> Unit)?,
    private val onSetAside: (() -> Unit)?,
    private val initialNote: String,
    private val local: List<PastNote>,
    private val onlineAllowed: Boolean,
    private val onEnableLookup: () -> Unit,
    private val remote: List<NoteSuggestion>,
    private val finishedTitle: MutableState<String?>,
    private val note: MutableState<String>,
    private val ref: MutableState<String?>,
    private val picked: MutableState<String?>,
    private val finishedRef: MutableState<String?>,
    private val options: MutableState<List<NoteSuggestion>>,
    private val today: Long,
    private val looking: MutableState<Boolean>,
    private val unreachable: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
      // The first true condition wins, so a finished title always shows "What's next", and a
      // book-tracking project with nothing finished reads "Which book".
      Text(
          text = if (finishedTitle.value != null) "What's next"
          else if (!isProject) "Add a note (optional)"
          else if (tracksBooks) "Which book"
          else "What you're on",
          color = muted,
          fontSize = 13.sp,
          fontFamily = FontFamily.SansSerif,
      )
      // Any edit drops ref and picked, so a ref from an earlier suggestion never stays on
      // hand-typed text and the suggestion rows return.
      OutlinedTextField(
          value = note.value,
          onValueChange = {
            note.value = it
            ref.value = null
            picked.value = null
          },
          modifier = Modifier.fillMaxWidth(),
          placeholder = {
            habitNoteDialogPlaceholder(tracksBooks, isProject, finishedTitle)
          },
          minLines = if (isProject) 1 else 2,
      )

      // Finished toggle — for projects, once a title is written or already marked finished.
      if (isProject && (note.value.isNotBlank() || finishedTitle.value != null)) {
        val isFinished = finishedTitle.value != null
        FinishedToggle(isFinished, finishedTitle.value, { on ->
          if (on) {
            // The toggle only shows with a non-blank note or an existing title, so turning it on
            // stores the trimmed note as the title; the field, ref, picked and options then reset
            // for the next entry.
            val t = note.value.trim()
            finishedTitle.value = if (t.isNotEmpty()) t else null
            finishedRef.value = ref.value
            note.value = ""
            ref.value = null
            picked.value = null
            options.value = emptyList()
          } else {
            // Turning it off puts the title and its ref back into the field, reversing the move
            // above.
            note.value = finishedTitle.value ?: ""
            ref.value = finishedRef.value
            finishedTitle.value = null
            finishedRef.value = null
          }
        })
      }

      // Undo — shown whenever an undo action is given.
      if (onUntick != null) {
        TextButton(onClick = onUntick) { Text("Undo") }
      }
      // Set aside — to write later; only while nothing is marked finished and a note exists.
      if (onSetAside != null && finishedTitle.value == null && initialNote.isNotBlank()) {
        TextButton(onClick = onSetAside) { Text("Write later") }
      }

      // Suggestions are hidden while the field holds the value just picked.
      if (isProject && note.value != picked.value) {
        for (hit in local) {
          val suggestion = NoteSuggestion(
              hit.note,
              writtenAgo(hit.epochDay, today),
              hit.ref,
          )
          // Keyed on the hit, so each row keeps one click lambda across recompositions.
          val choose: () -> Unit = remember(hit) {
            {
              note.value = hit.note
              ref.value = hit.ref
              picked.value = hit.note
              options.value = emptyList()
            }
          }
          SuggestionRow(suggestion, choose)
        }

        when {
          // Only the first matching branch shows: looking beats unreachable, and the enable-lookup
          // offer appears only when neither holds.
          looking.value -> LookupStatus(
              "Looking up titles\u2026",
              true,
          )
          unreachable.value -> LookupStatus(
              "Couldn't reach the book list \u2014 type it yourself.",
          )
          tracksBooks && !onlineAllowed -> LookupOffer(onEnableLookup)
        }

        // Online suggestions fill the rows the local notes leave, up to five in all.
        val budget = (5 - local.size).coerceAtLeast(0)
        for (suggestion in remote.take(budget)) {
          val choose: () -> Unit = remember(suggestion) {
            {
              note.value = suggestion.label
              ref.value = suggestion.ref
              picked.value = suggestion.label
              options.value = emptyList()
            }
          }
          SuggestionRow(suggestion, choose)
        }
      }
    }
  }
}

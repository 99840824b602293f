package dev.jocelyn.oneline.slices.habits

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.core.CurrentDay
import dev.jocelyn.oneline.core.DomainEvent
import dev.jocelyn.oneline.core.EventStore
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** State for the habits screen, derived from the event log, plus the commands it may issue. */
class HabitsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The Application must be a OneLineApp, or this cast throws.
     */
    private val store: EventStore = (app as OneLineApp).container.eventStore

    /** The habit list, re-derived whenever the log or the current day changes. */
    val habits: StateFlow<List<HabitView>> = combine(store.events, CurrentDay.date) { log, today ->
        log.habitViews(today)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** The whole event log. */
    val log: StateFlow<List<DomainEvent>> = store.events
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Add a habit. [period] defaults to daily. For a weekly or monthly habit [target] is the
     * count to reach in the period (at least 1); for a daily habit it is ignored and pinned
     * to 1. [promptNote] turns on the note prompt, defaulting off. [lookUpNote] and [kind]
     * are passed through as given; a blank name adds nothing.
     */
    fun addHabit(
        name: String,
        period: HabitPeriod = HabitPeriod.DAILY,
        target: Int = 1,
        promptNote: Boolean = false,
        lookUpNote: Boolean? = null,
        kind: HabitKind? = null,
    ): Job = viewModelScope.launch {
        // Blankness is checked before trimming. The stored name is trimmed.
        if (name.isBlank()) return@launch
        store.append(
            HabitCreated(
                habitId = UUID.randomUUID().toString(),
                name = name.trim(),
                createdEpochDay = CurrentDay.refresh().toEpochDay(),
                period = period,
                target = if (period == HabitPeriod.DAILY) 1 else target.coerceAtLeast(1),
                promptNote = promptNote,
                lookUpNote = lookUpNote,
                kind = kind,
            ),
        )
    }

    /**
     * Toggle a habit for the given day: done ⇄ not done. If the toggle completes it and the
     * caller passed an [entry], its note and/or what it finished are recorded in the same
     * tick. An uncomplete discards the entry.
     */
    fun toggle(habitId: String, epochDay: Long, entry: NoteEntry? = null): Job =
        viewModelScope.launch {
            val date = LocalDate.ofEpochDay(epochDay)
            // The choice between ticking and unticking is made against this snapshot. Events
            // appended below do not change it, so log.notesOn(…) later sees the notes as they
            // were before this tick.
            val log = store.events.first()
            if (habitId in log.completedHabitIdsOn(date)) {
                store.append(HabitUncompleted(habitId = habitId, epochDay = epochDay))
            } else {
                // The completion goes in before any notes, so in the log the notes always follow
                // the tick they belong to.
                store.append(HabitCompleted(habitId = habitId, epochDay = epochDay))
                if (entry != null) {
                    // A note with the same identity is replaced by the new one, placed last.
                    entry.note?.trim()?.ifBlank { null }?.let { note ->
                        val existing = log.notesOn(habitId, epochDay)
                            .filter { it.identity != ReadNote(note, entry.ref).identity }
                        // Replaces by identity and puts the new note last. For example, [A, B]
                        // plus B2 with B's identity gives [A, B2].
                        store.append(
                            HabitNotesRecorded(habitId, epochDay, notes = existing + ReadNote(note, entry.ref)),
                        )
                    }
                    // Recorded even when the note itself is blank or absent. A blank finished
                    // value records nothing.
                    entry.finished?.trim()?.ifBlank { null }?.let {
                        store.append(HabitNoteFinished(habitId, epochDay, it, entry.finishedRef))
                    }
                }
            }
        }

    /**
     * Tick [habitId] for [epochDay], recording the [carrying] notes against the tick,
     * de-duplicated by identity. Ticking an already-ticked habit takes the tick back and
     * records no notes.
     */
    fun tickCarrying(habitId: String, epochDay: Long, carrying: List<ReadNote>): Job =
        viewModelScope.launch {
            val date = LocalDate.ofEpochDay(epochDay)
            val log = store.events.first()
            if (habitId in log.completedHabitIdsOn(date)) {
                store.append(HabitUncompleted(habitId = habitId, epochDay = epochDay))
            } else {
                store.append(HabitCompleted(habitId = habitId, epochDay = epochDay))
                // With nothing carried, no notes event is appended, so the day's earlier notes are
                // left as they are.
                if (carrying.isNotEmpty()) {
                    store.append(
                        HabitNotesRecorded(habitId, epochDay, notes = carrying.distinctBy { it.identity }),
                    )
                }
            }
        }

    /** Set a day's whole note list at once, de-duplicated by identity. */
    fun setNotes(habitId: String, epochDay: Long, notes: List<ReadNote>): Job =
        viewModelScope.launch {
            // This replaces the whole list. An empty list is appended too and records no notes for
            // the day.
            store.append(HabitNotesRecorded(habitId, epochDay, notes = notes.distinctBy { it.identity }))
        }

    /** Set a day's note aside, with its optional [ref]. A blank note does nothing. */
    fun setAside(habitId: String, epochDay: Long, note: String, ref: String? = null): Job =
        viewModelScope.launch {
            // A blank note returns from the coroutine here, so nothing is appended.
            val text = note.trim().ifBlank { return@launch }
            store.append(HabitNoteSetAside(habitId, epochDay, text, ref))
        }

    /**
     * Add another note to a day's list without losing the ones already there, ticking the
     * habit first if it isn't ticked. A note with the same identity is replaced by the new
     * one. A blank note does nothing; [NoteEntry.finished], when given, is recorded as well.
     */
    fun alsoRead(habitId: String, epochDay: Long, entry: NoteEntry): Job = viewModelScope.launch {
        val note = entry.note.trim().ifBlank { return@launch }
        val log = store.events.first()
        val day = LocalDate.ofEpochDay(epochDay)
        // Unlike toggle, this only ever ticks. A habit that is already ticked stays ticked.
        if (habitId !in log.completedHabitIdsOn(day)) {
            store.append(HabitCompleted(habitId = habitId, epochDay = epochDay))
        }
        val current = log.notesOn(habitId, epochDay)
        // Keeps the existing order and puts the new note last. For example, [A, B] plus A2 with
        // A's identity gives [B, A2].
        val updated = (current.filter { it.identity != ReadNote(note, entry.ref).identity } + ReadNote(note, entry.ref))
        store.append(HabitNotesRecorded(habitId, epochDay, notes = updated))
        entry.finished?.trim()?.ifBlank { null }?.let {
            store.append(HabitNoteFinished(habitId, epochDay, it, entry.finishedRef))
        }
    }

    /**
     * Record a new [entry] for the day, optionally dropping an earlier note [replacing].
     * [NoteEntry.finished], when given, is recorded as well. A replaced note is set aside by
     * default; with [setAsideReplaced] false it is simply dropped. A blank note sets nothing
     * aside.
     */
    fun record(
        habitId: String,
        epochDay: Long,
        entry: NoteEntry,
        replacing: ReadNote? = null,
        setAsideReplaced: Boolean = true,
    ): Job = viewModelScope.launch {
        val note = entry.note.trim().ifBlank { null }
        val log = store.events.first()
        val currentNotes = log.notesOn(habitId, epochDay)
        // Drops the replaced note first, and then any note sharing the new note's identity, so the
        // new note never appears twice.
        val afterDrop = currentNotes.filter { it.identity != replacing?.identity }.let { list ->
            if (note == null) {
                list
            } else {
                list.filter { it.identity != ReadNote(note, entry.ref).identity }
            }
        }
        val kept = if (note != null) afterDrop + ReadNote(note, entry.ref) else afterDrop
        // Appended even when the new note is blank, so a blank entry with [replacing] still drops
        // that note. This never ticks the habit.
        store.append(HabitNotesRecorded(habitId, epochDay, notes = kept))
        // When the new note has the same identity as the one replaced, it is treated as an edit,
        // so nothing is set aside.
        if (setAsideReplaced && replacing != null && note != null &&
            replacing.identity != ReadNote(note, entry.ref).identity
        ) {
            store.append(HabitNoteSetAside(habitId, epochDay, replacing.note, replacing.ref))
        }
        entry.finished?.trim()?.ifBlank { null }?.let {
            store.append(HabitNoteFinished(habitId, epochDay, it, entry.finishedRef))
        }
    }

    /** Rename a habit in place; blank names are ignored. */
    fun rename(habitId: String, name: String): Job = viewModelScope.launch {
        if (name.isBlank()) return@launch
        store.append(HabitRenamed(habitId = habitId, name = name.trim()))
    }

    /** Turn the per-habit note prompt on or off. */
    fun setNotePrompt(habitId: String, promptNote: Boolean): Job = viewModelScope.launch {
        store.append(HabitNotePromptChanged(habitId = habitId, promptNote = promptNote))
    }

    /** Change a habit's [kind]. */
    fun setKind(habitId: String, kind: HabitKind): Job = viewModelScope.launch {
        store.append(HabitKindChanged(habitId = habitId, kind = kind))
    }

    /** Turn the per-habit note lookup on or off. */
    fun setNoteLookup(habitId: String, lookUpNote: Boolean): Job = viewModelScope.launch {
        store.append(HabitNoteLookupChanged(habitId = habitId, lookUpNote = lookUpNote))
    }

    /**
     * Change a habit's period and target in one edit, effective from today. A daily habit
     * pins its target to 1; otherwise [target] is at least 1.
     */
    fun reconfigure(habitId: String, period: HabitPeriod, target: Int): Job =
        viewModelScope.launch {
            store.append(
                HabitReconfigured(
                    habitId = habitId,
                    period = period,
                    target = if (period == HabitPeriod.DAILY) 1 else target.coerceAtLeast(1),
                    effectiveEpochDay = CurrentDay.refresh().toEpochDay(),
                ),
            )
        }

    fun archive(habitId: String): Job = viewModelScope.launch {
        store.append(HabitArchived(habitId = habitId))
    }
}

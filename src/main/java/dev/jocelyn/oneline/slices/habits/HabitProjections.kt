package dev.jocelyn.oneline.slices.habits

import dev.jocelyn.oneline.core.DomainEvent
import java.time.LocalDate

/** Human-readable cadence, e.g. "Daily", "3×/week", "1×/month". */
fun cadenceLabel(period: HabitPeriod, target: Int): String = when (period) {
    HabitPeriod.DAILY -> "Daily"
    HabitPeriod.WEEKLY -> "$target×/week"
    HabitPeriod.MONTHLY -> "$target×/month"
}

/** Active habits (added and not later archived), in creation order. */
fun List<DomainEvent>.activeHabits(): List<Habit> {
    // A linked map keeps habits in creation order through renames and other updates.
    val byId = linkedMapOf<String, Habit>()
    // Events for ids not created yet, or already archived, fall through the ?.let and are ignored.
    // Re-creating an archived id starts a fresh habit at the end of the order.
    for (e in this) when (e) {
        is HabitCreated ->
            byId[e.habitId] = Habit(
                id = e.habitId, name = e.name,
                createdOn = LocalDate.ofEpochDay(e.createdEpochDay),
                period = e.period, target = e.target,
                configs = listOf(HabitConfig(e.period, e.target, LocalDate.ofEpochDay(e.createdEpochDay))),
                promptNote = e.promptNote, lookUpNote = e.lookUpNote, kind = e.kind
            )
        is HabitRenamed ->
            byId[e.habitId]?.let { byId[e.habitId] = it.copy(name = e.name) }
        is HabitNotePromptChanged ->
            byId[e.habitId]?.let { byId[e.habitId] = it.copy(promptNote = e.promptNote) }
        is HabitNoteLookupChanged ->
            byId[e.habitId]?.let { byId[e.habitId] = it.copy(lookUpNote = e.lookUpNote) }
        is HabitKindChanged ->
            byId[e.habitId]?.let { byId[e.habitId] = it.copy(kind = e.kind) }
        is HabitReconfigured -> byId[e.habitId]?.let {
            val c = HabitConfig(e.period, e.target, LocalDate.ofEpochDay(e.effectiveEpochDay))
            // Sorting by effective date makes the newest effective config set the current period
            // and target, not the last event. A backdated reconfigure therefore never overrides a
            // later one. The sort is stable, so for configs on the same day the later event wins.
            val configs = (it.configs + c).sortedBy { h -> h.effectiveOn }
            val newest = configs.last()
            byId[e.habitId] = it.copy(period = newest.period, target = newest.target, configs = configs)
        }
        is HabitArchived -> byId.remove(e.habitId)
    }
    return byId.values.toList()
}

/** (habitId, epochDay) -> the trimmed note, or null, for every kept completion. */
private fun List<DomainEvent>.completions(): Map<Pair<String, Long>, String?> {
    val done = hashMapOf<Pair<String, Long>, String?>()
    for (e in this) when (e) {
        is HabitCompleted -> done[e.habitId to e.epochDay] = e.note?.trim()?.takeIf { it.isNotBlank() }
        is HabitUncompleted -> done.remove(e.habitId to e.epochDay)
    }
    return done
}

/** Habit ids completed on [date]. */
fun List<DomainEvent>.completedHabitIdsOn(date: LocalDate): Set<String> {
    val day = date.toEpochDay()
    return completions().keys.filter { it.second == day }.map { it.first }.toSet()
}

/** Every day any habit was checked off. */
fun List<DomainEvent>.habitCompletionDays(): Set<Long> = completions().keys.mapTo(HashSet()) { it.second }

/** Which days each habit was kept on. */
fun List<DomainEvent>.keptDaysByHabit(): Map<String, Set<Long>> =
    completions().keys.groupBy({ it.first }, { it.second }).mapValues { it.value.toSet() }

/** Each habit's note texts kept on [date]; habits without notes that day are left out. */
fun List<DomainEvent>.habitNotesOn(date: LocalDate): Map<String, List<String>> {
    val day = date.toEpochDay()
    return notesByHabit().mapNotNull { (habit, d) ->
        d.byDay[day]?.notes?.map { it.note }?.takeIf { it.isNotEmpty() }?.let { habit to it }
    }.toMap()
}

/** Notes recorded for [habitId] on [epochDay]. */
fun List<DomainEvent>.notesOn(habitId: String, epochDay: Long): List<ReadNote> =
    (notesByDayFor(habitId)[epochDay] ?: emptyList())
        .map { ReadNote(note = it.note, ref = it.ref) }

/** Set-aside notes dated [date]. */
fun List<DomainEvent>.setAsideNotesOn(date: LocalDate): List<FinishedNote> {
    val day = date.toEpochDay()
    return setAsides().values.filter { it.epochDay == day }
}

/** Habits with a note finished on [date]. */
fun List<DomainEvent>.habitsFinishedOn(date: LocalDate): Set<String> {
    val day = date.toEpochDay()
    // LinkedHashSet keeps habits in the order their finishes first appear in the log.
    return finishes().keys.asSequence().filter { it.epochDay == day }.mapTo(LinkedHashSet()) { it.habitId }
}

/** Notes finished on [date]. */
fun List<DomainEvent>.finishedNotesOn(date: LocalDate): List<FinishedNote> {
    val day = date.toEpochDay()
    return finishes().values.filter { it.epochDay == day }
}

/** Records the ref a note text is known by; the first one seen wins. */
private fun learnRef(out: HashMap<String, String>, note: String?, ref: String?) {
    // The key is trimmed and lowercased, so texts differing only in case or surrounding space
    // share one ref.
    val key = note?.trim()?.lowercase()
    if (key.isNullOrBlank() || ref == null) return
    out.putIfAbsent(key, ref)
}

/** Every note text seen in this log, mapped to the first ref it was recorded with. */
private fun List<DomainEvent>.refByText(): Map<String, String> {
    val out = HashMap<String, String>()
    for (e in this) when (e) {
        is HabitCompleted -> learnRef(out, e.note, e.noteRef)
        is HabitNotesRecorded -> for (n in e.notes) learnRef(out, n.note, n.ref)
        is HabitNoteFinished -> learnRef(out, e.note, e.noteRef)
        is HabitNoteSetAside -> learnRef(out, e.note, e.noteRef)
        else -> Unit
    }
    return out
}

/** [ref] if given, otherwise the ref already known for the note's text. */
private fun refFor(refs: Map<String, String>, note: String, ref: String?): String? =
    ref ?: refs[note.trim().lowercase()]

/** Finished notes keyed by habit, day and resolved ref (or text), replaying the log. */
private fun List<DomainEvent>.finishes(): Map<FinishKey, FinishedNote> {
    val out = linkedMapOf<FinishKey, FinishedNote>()
    // Refs are learned from the whole log up front. A ref first seen on a later event therefore
    // also applies to earlier notes with the same text.
    val refs = refByText()
    for (e in this) when (e) {
        is HabitNoteFinished -> keepFinish(refs, out, e.habitId, e.epochDay, e.note, e.noteRef)
        is HabitCompleted -> if (e.noteFinished) keepFinish(refs, out, e.habitId, e.epochDay, e.note, e.noteRef)
        is HabitUncompleted -> out.keys.removeAll { it.habitId == e.habitId && it.epochDay == e.epochDay }
        else -> Unit
    }
    return out
}

/** Records one finished note; blank notes are skipped. */
private fun keepFinish(
    refs: Map<String, String>,
    out: LinkedHashMap<FinishKey, FinishedNote>,
    habitId: String,
    epochDay: Long,
    note: String?,
    noteRef: String?,
) {
    val text = note?.trim() ?: return
    if (text.isBlank()) return
    val ref = refFor(refs, text, noteRef)
    // Without a ref, the lowercased text is the key. The same note finished twice on one day is
    // kept once, with the later text.
    val finishKey = ref ?: text.lowercase()
    out[FinishKey(habitId, epochDay, finishKey)] = FinishedNote(habitId, text, ref, epochDay)
}

/** One habit's notes, newest first, one per identity, each with its close status. */
fun List<DomainEvent>.recentNotesFor(habitId: String): List<PastNote> {
    val closings = closingsFor(habitId)
    // Sorting newest first before distinctBy keeps the newest note for each identity.
    return notesByDayFor(habitId).values.flatten()
        .sortedByDescending { it.epochDay }
        .distinctBy { it.identity }
        .map { it.copy(status = closings.statusOf(it)) }
}

/** Latest close per note of [habitId]; on the same day a set-aside wins over a finish. */
private fun List<DomainEvent>.closingsFor(habitId: String): Closings {
    val out = HashMap<String, Pair<Long, NoteStatus>>()

    fun record(n: FinishedNote, how: NoteStatus) {
        if (n.habitId != habitId) return
        val id = n.ref ?: n.note.lowercase()
        val prior = out[id]
        // The >= makes a later-recorded close on the same day replace an earlier one. Set-asides
        // are recorded after finishes below, so that order is what lets a set-aside win a same-day
        // tie.
        if (prior == null || n.epochDay >= prior.first) out[id] = n.epochDay to how
    }
    finishes().values.forEach { record(it, NoteStatus.FINISHED) }
    setAsides().values.forEach { record(it, NoteStatus.SET_ASIDE) }
    return Closings(out)
}

/** Set-aside notes, keyed like [finishes]. */
private fun List<DomainEvent>.setAsides(): Map<FinishKey, FinishedNote> {
    val out = linkedMapOf<FinishKey, FinishedNote>()
    val refs = refByText()
    for (e in this) when (e) {
        is HabitNoteSetAside -> {
            val text = e.note.trim()
            if (text.isNotBlank()) {
                val ref = refFor(refs, text, e.noteRef)
                val asideKey = ref ?: text.lowercase()
                out[FinishKey(e.habitId, e.epochDay, asideKey)] =
                    FinishedNote(e.habitId, text, ref, e.epochDay)
            }
        }
        is HabitUncompleted -> out.keys.removeAll { it.habitId == e.habitId && it.epochDay == e.epochDay }
        else -> Unit
    }
    return out
}

/** One habit's notes per day. */
private fun List<DomainEvent>.notesByDayFor(habitId: String): Map<Long, List<PastNote>> =
    (notesByHabit()[habitId]?.byDay ?: emptyMap()).mapValues { it.value.notes }

/**
 * Per habit: the notes kept on each day, plus a shelf holding the first note seen for each
 * identity, marked legacy-only while only completion notes back it.
 */
private fun List<DomainEvent>.notesByHabit(): Map<String, HabitNotes> {
    val byDay = HashMap<String, HashMap<Long, DayReads>>()
    val shelf = HashMap<String, LinkedHashMap<String, ShelfEntry>>()
    fun daysFor(habitId: String) = byDay.getOrPut(habitId) { HashMap() }
    fun shelfFor(habitId: String) = shelf.getOrPut(habitId) { LinkedHashMap() }
    val refs = refByText()
    // Replaces the day's notes and puts each note on the shelf.
    fun rewriteNotes(habitId: String, day: Long, notes: List<PastNote>, legacy: Boolean) {
        // The day's notes are replaced, not merged. An empty list drops the day, but the shelf is
        // not cleared.
        if (notes.isEmpty()) daysFor(habitId).remove(day) else daysFor(habitId)[day] = DayReads(notes, legacy)
        // The shelf keeps the first note seen; it stays legacy-only only while every source is legacy.
        notes.forEach { n ->
            val prior = shelfFor(habitId)[n.identity]
            // The first note seen stays on the shelf. legacyOnly stays true only while every
            // source so far is a completion note; once a recorded note arrives, it is false for
            // good.
            shelfFor(habitId)[n.identity] = ShelfEntry(prior?.note ?: n, legacyOnly = (prior == null || prior.legacyOnly) && legacy)
        }
    }
    for (e in this) when (e) {
        is HabitCompleted -> {
            val text = e.note?.trim()?.takeIf { it.isNotBlank() }
            val notes = text?.let { listOf(PastNote(it, refFor(refs, it, e.noteRef), e.epochDay)) } ?: emptyList()
            rewriteNotes(e.habitId, e.epochDay, notes, legacy = true)
        }
        is HabitNotesRecorded -> {
            val notes = e.notes.mapNotNull {
                val text = it.note.trim().takeIf { n -> n.isNotBlank() } ?: return@mapNotNull null
                PastNote(text, refFor(refs, text, it.ref), e.epochDay)
            }.distinctBy { it.identity }
            rewriteNotes(e.habitId, e.epochDay, notes, legacy = false)
        }
        is HabitUncompleted -> daysFor(e.habitId).remove(e.epochDay)
        else -> Unit
    }
    // A habit whose days were all uncompleted still appears here through its shelf.
    return (byDay.keys + shelf.keys).associateWith {
        HabitNotes(byDay[it] ?: emptyMap(), shelf[it] ?: emptyMap())
    }
}

/**
 * Identities backed only by legacy completion notes that the latest legacy day no longer carries.
 */
private fun supersededByLegacyRules(habit: HabitNotes): Set<String> {
    val legacyDays = habit.byDay.filter { it.value.legacy }
    // With no legacy days, nothing is superseded.
    val lastLegacyDay = legacyDays.keys.maxOrNull() ?: return emptySet()
    val survives = legacyDays.getValue(lastLegacyDay).notes.mapTo(HashSet()) { it.identity }
    val legacyOnly = habit.shelf.filterValues { it.legacyOnly }.keys
    // With legacy-only identities {a, b} and the last legacy day carrying only b, the result is
    // {a}.
    return legacyOnly - survives
}

/**
 * Open notes for one habit: each shelved identity whose newest note is not closed, newest first,
 * then by the day the current read began.
 */
fun List<DomainEvent>.currentReadsFor(habitId: String): List<CurrentRead> {
    val habit = notesByHabit()[habitId] ?: return emptyList()
    val closings = closingsFor(habitId)
    val superseded = supersededByLegacyRules(habit)
    // Every day's notes, grouped by identity.
    val daysByTitle = habit.byDay.values.flatMap { it.notes }.groupBy { it.identity }
    return habit.shelf.mapNotNull { (title, entry) ->
        val arrivals = daysByTitle[title] ?: emptyList()
        // If every day carrying this identity was uncompleted, the shelved note stands in.
        val latest = arrivals.maxByOrNull { it.epochDay } ?: entry.note
        if (closings.statusOf(latest) != NoteStatus.OPEN) return@mapNotNull null
        if (title in superseded) return@mapNotNull null
        // Only notes after the last close count toward this read.
        val closedOn = closings.closedOn(title) ?: Long.MIN_VALUE
        // The comparison is strict, so a note on the close day itself does not start the new read.
        val revisits = arrivals.filter { it.epochDay > closedOn }
        CurrentRead(
            latest.note,
            latest.ref,
            revisits.minByOrNull { it.epochDay }?.epochDay ?: latest.epochDay,
            revisits.size,
            latest.epochDay,
        )
    }.sortedWith(compareByDescending<CurrentRead> { it.lastEpochDay }.thenBy { it.sinceEpochDay })
}

/** Notes finished in [year], newest first. */
fun List<DomainEvent>.notesFinishedIn(year: Int): List<FinishedNote> =
    finishes().values
        .filter { LocalDate.ofEpochDay(it.epochDay).year == year }
        .sortedByDescending { it.epochDay }

/**
 * At most [limit] notes, in the order given: with a query, those containing it (ignoring case);
 * without one, the notes that are not closed.
 */
fun List<PastNote>.matching(query: String, limit: Int = 3): List<PastNote> {
    val q = query.trim()
    // An empty or all-space query returns up to [limit] notes not marked closed, instead of
    // matching everything.
    if (q.isEmpty()) return filter { !it.closed }.take(limit)
    return filter { it.note.contains(q, ignoreCase = true) }.take(limit)
}

/** Count completions stepping back from [today] while consecutive days are all done. */
private fun streakEndingAt(doneDays: Set<Long>, today: Long): Int {
    var streak = 0
    var cursor = today
    // This counts only if today itself is done. With done days {8, 9, 10}, today 10 gives 3, but
    // today 11 gives 0 even though 10 was done.
    while (cursor in doneDays) {
        streak++
        cursor--
    }
    return streak
}

/** The Habits page rows, derived from the log. */
fun List<DomainEvent>.habitViews(today: LocalDate): List<HabitView> {
    val done = completions()
    val todayDay = today.toEpochDay()
    // Weeks start on Monday, since dayOfWeek.value runs from 1 for Monday to 7 for Sunday. A
    // Wednesday (3) steps back 2 days.
    val weekStart = today.minusDays((today.dayOfWeek.value - 1).toLong()).toEpochDay()
    val monthStart = today.withDayOfMonth(1).toEpochDay()
    return activeHabits().map { habit ->
        val doneDays = done.keys.filter { it.first == habit.id }.map { it.second }.toHashSet()
        HabitView(
            habit = habit,
            doneToday = todayDay in doneDays,
            streak = streakEndingAt(doneDays, todayDay),
            periodDone = when (habit.period) {
                // Daily habits report no period count; doneToday covers them.
                HabitPeriod.DAILY -> 0
                HabitPeriod.WEEKLY -> doneDays.count { it in weekStart..todayDay }
                HabitPeriod.MONTHLY -> doneDays.count { it in monthStart..todayDay }
            },
            lastWeek = (6 downTo 0).map { (todayDay - it) in doneDays },
        )
    }
}

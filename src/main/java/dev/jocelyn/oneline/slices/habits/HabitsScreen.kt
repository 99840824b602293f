package dev.jocelyn.oneline.slices.habits

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.border
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.jocelyn.oneline.core.rememberToday
import dev.jocelyn.oneline.ui.CheckMark
import dev.jocelyn.oneline.ui.LocalNoteSuggestions
import dev.jocelyn.oneline.ui.NoteSuggestions
import dev.jocelyn.oneline.ui.SectionLabel
import dev.jocelyn.oneline.ui.StreakPill
import dev.jocelyn.oneline.ui.WeekDots
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.onTerracotta
import dev.jocelyn.oneline.ui.theme.surface
import dev.jocelyn.oneline.ui.theme.terracotta

/**
 * Habits tab: one row per active habit (tap to tick today, "Edit" to change it), an add control,
 * and the add dialog, edit sheet and note dialog they open.
 */
@Composable
fun HabitsScreen(
    modifier: Modifier = Modifier,
    vm: HabitsViewModel = viewModel(),
) {
    val habits by vm.habits.collectAsState()
    val log by vm.log.collectAsState()
    val today = rememberToday().toEpochDay()
    val suggestions = LocalNoteSuggestions.current
    val notePrompt = remember { mutableStateOf<PendingNote?>(null) }
    val editing = remember { mutableStateOf<Habit?>(null) }
    var adding by remember { mutableStateOf(false) }
    val projects = projectIds(habits)

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp)
            .padding(top = 10.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Habits", color = ink, fontFamily = FontFamily.Serif, fontSize = 26.sp)
        if (habits.isEmpty()) {
            Text("No habits yet. Add one to start.", color = muted, fontSize = 14.sp, fontFamily = FontFamily.SansSerif)
        }
        for (view in habits) {
            HabitRow(
                view,
                onTick = HabitsScreenTickAction(view, today, projects, suggestions, vm, notePrompt),
                onEdit = HabitsScreenEditAction(view, editing),
            )
        }
        TextButton(onClick = { adding = true }) { Text("+ Add habit", color = terracotta) }
    }

    if (adding) {
        AddHabitDialog(
            onConfirm = { name, period, target, promptNote, lookUp, kind ->
                vm.addHabit(name, period, target, promptNote, lookUp, kind)
                if (name.isNotBlank()) adding = false
            },
            onDismiss = { adding = false },
        )
    }
    editing.value?.let { habit -> HabitEditSheet(habit, vm, onDismiss = { editing.value = null }) }
    notePrompt.value?.let { pending ->
        HabitNoteDialog(pending, log, vm, today, onDismiss = { notePrompt.value = null })
    }
}

/** Ids of the habits whose kind works through things (projects and books). */
internal fun projectIds(views: List<HabitView>): HashSet<String> =
    views.filter { it.habit.kind?.isProject == true }.mapTo(HashSet()) { it.habit.id }

/**
 * Tick [view]'s habit for [todayEpoch]: a habit that asks for no note simply toggles; one with a
 * note prompt, or a project, opens the note dialog through [notePrompt] instead.
 */
internal fun habitsScreenTick(
    todayEpoch: Long,
    projects: HashSet<String>,
    suggestions: NoteSuggestions,
    vm: HabitsViewModel,
    notePrompt: MutableState<PendingNote?>,
    view: HabitView,
) {
    val habit = view.habit
    val isProject = habit.id in projects
    if (!habit.promptNote && !isProject) {
        vm.toggle(habit.id, todayEpoch)
        return
    }
    val dayNotes = if (view.doneToday) vm.log.value.notesOn(habit.id, todayEpoch) else emptyList()
    // A ticked project adds another note; a ticked plain habit edits the note it has.
    val editingNote = if (!isProject) dayNotes.lastOrNull() else null
    notePrompt.value = PendingNote(
        habitId = habit.id,
        habitName = habit.name,
        epochDay = todayEpoch,
        lookUpNote = habit.lookUpNote,
        isProject = isProject,
        // Only a books habit that the installed suggestions serve gets the book wording and lookup.
        tracksBooks = habit.kind == HabitKind.BOOKS && suggestions.appliesTo(habit.name),
        initialNote = editingNote?.note ?: "",
        initialRef = editingNote?.ref,
        excludeIdentities = dayNotes.mapTo(HashSet()) { it.identity },
        ticked = view.doneToday,
        editing = editingNote != null,
    )
}

/** One habit on the Habits tab. */
@Composable
private fun HabitRow(view: HabitView, onTick: () -> Unit, onEdit: () -> Unit) {
    val habit = view.habit
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(surface)
            .border(1.dp, hair, RoundedCornerShape(14.dp))
            .clickable(onClick = onTick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(habit.name, color = ink, fontSize = 17.sp, fontFamily = FontFamily.Serif)
            val progress = when (habit.period) {
                HabitPeriod.DAILY -> ""
                HabitPeriod.WEEKLY -> " · ${view.periodDone} this week"
                HabitPeriod.MONTHLY -> " · ${view.periodDone} this month"
            }
            Text(cadenceLabel(habit.period, habit.target) + progress, color = muted, fontSize = 12.sp, fontFamily = FontFamily.SansSerif)
            WeekDots(view.lastWeek)
            if (view.streak > 0) StreakPill(if (view.streak == 1) "1 day streak" else "${view.streak} day streak")
        }
        Text(
            "Edit",
            color = muted,
            fontSize = 13.sp,
            fontFamily = FontFamily.SansSerif,
            modifier = Modifier.clickable(onClick = onEdit).padding(6.dp),
        )
        DoneMark(view.doneToday)
    }
}

/** The done-today mark: a filled circle with a check, or an empty ring. */
@Composable
internal fun DoneMark(done: Boolean, side: Int = 30) {
    Box(
        Modifier
            .size(side.dp)
            .clip(CircleShape)
            .background(if (done) terracotta else surface)
            .border(1.5.dp, if (done) terracotta else hair, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (done) CheckMark(side = (side * 0.6f).dp, color = onTerracotta)
    }
}

/** The target stepper for weekly and monthly habits. */
@Composable
private fun TargetStepper(period: HabitPeriod, target: MutableState<Int>) {
    if (period == HabitPeriod.DAILY) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = { target.value = (target.value - 1).coerceAtLeast(1) }) { Text("−") }
        Text(
            "${target.value} × a " + if (period == HabitPeriod.WEEKLY) "week" else "month",
            color = ink,
            fontSize = 14.sp,
        )
        TextButton(onClick = { target.value += 1 }) { Text("+") }
    }
}

/** A labelled switch row. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Switch(checked = checked, onCheckedChange = onChange)
        Text(label, color = ink, fontSize = 14.sp, fontFamily = FontFamily.SansSerif)
    }
}

/** The add dialog: name, kind, period with its target, the note prompt and the online lookup. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AddHabitDialog(
    onConfirm: (String, HabitPeriod, Int, Boolean, Boolean, HabitKind) -> Unit,
    onDismiss: () -> Unit,
) {
    val name = remember { mutableStateOf("") }
    val period = remember { mutableStateOf(HabitPeriod.DAILY) }
    val target = remember { mutableStateOf(1) }
    val promptNote = remember { mutableStateOf(false) }
    val kind = remember { mutableStateOf(HabitKind.PLAIN) }
    val touchedKind = remember { mutableStateOf(false) }
    val lookUp = remember { mutableStateOf(false) }
    val confirm = remember { AddHabitDialogButton(onConfirm, name, period, target, promptNote, kind, lookUp) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New habit", fontFamily = FontFamily.Serif) },
        text = {
            HabitFields(name, kind, touchedKind, lookUp, period, target, promptNote, periodPills = {
                AddHabitDialogPeriodPills(period, target)
            })
        },
        confirmButton = { confirm() },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * The edit sheet for [habit]: rename, period and target, note prompt, kind, online lookup, and
 * archive. Saving appends an event only for what changed.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HabitEditSheet(habit: Habit, vm: HabitsViewModel, onDismiss: () -> Unit) {
    val name = remember { mutableStateOf(habit.name) }
    val period = remember { mutableStateOf(habit.period) }
    val target = remember { mutableStateOf(habit.target) }
    val promptNote = remember { mutableStateOf(habit.promptNote) }
    val kind = remember { mutableStateOf(habit.kind ?: HabitKind.PLAIN) }
    val touchedKind = remember { mutableStateOf(false) }
    val lookUp = remember { mutableStateOf(habit.lookUpNote == true) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Edit habit", fontFamily = FontFamily.Serif) },
        text = {
            HabitFields(name, kind, touchedKind, lookUp, period, target, promptNote, periodPills = {
                HabitEditSheetPeriodPills(period, target)
            }) {
                Spacer(Modifier.size(4.dp))
                TextButton(onClick = {
                    vm.archive(habit.id)
                    onDismiss()
                }) { Text("Archive", color = terracotta) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (name.value.trim() != habit.name) vm.rename(habit.id, name.value)
                if (period.value != habit.period || target.value != habit.target) {
                    vm.reconfigure(habit.id, period.value, target.value)
                }
                if (promptNote.value != habit.promptNote) vm.setNotePrompt(habit.id, promptNote.value)
                if (touchedKind.value && kind.value != habit.kind) vm.setKind(habit.id, kind.value)
                val look = kind.value.decidedLookUp(lookUp.value)
                if (look != (habit.lookUpNote == true)) vm.setNoteLookup(habit.id, look)
                onDismiss()
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * The fields the add dialog and the edit sheet share, in a column that scrolls so the pills and
 * switches stay reachable on a short screen; [periodPills] and [extra] are where the two differ.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HabitFields(
    name: MutableState<String>,
    kind: MutableState<HabitKind>,
    touchedKind: MutableState<Boolean>,
    lookUp: MutableState<Boolean>,
    period: MutableState<HabitPeriod>,
    target: MutableState<Int>,
    promptNote: MutableState<Boolean>,
    periodPills: @Composable FlowRowScope.() -> Unit,
    extra: @Composable () -> Unit = {},
) {
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        SectionLabel("Kind")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            AddHabitDialogKindPills(kind, touchedKind, lookUp)
        }
        SectionLabel("How often")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            periodPills()
        }
        TargetStepper(period.value, target)
        // A project always asks for a note, so the prompt is only a choice for plain habits.
        if (!kind.value.isProject) SwitchRow("Ask for a note", promptNote.value) { promptNote.value = it }
        if (kind.value == HabitKind.BOOKS) SwitchRow("Look titles up online", lookUp.value) { lookUp.value = it }
        extra()
    }
}

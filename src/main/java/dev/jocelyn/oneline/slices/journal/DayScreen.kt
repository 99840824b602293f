/*
 * Renders one journal day as a scrolling column, driven by the view model's log flow and a local
 * editing flag. The log is collected as state and this day's entry is looked up from it, so notes
 * and photos saved through the view model show up here once the log emits again. The editing flag
 * decides whether the photo can be tapped and whether the add-photo box, remove link and prompt
 * appear. It is also shared with the inline line and the habits row. Photo removal waits behind a
 * confirmation dialog that a second flag shows, drawn outside the column.
 */
package dev.jocelyn.oneline.slices.journal

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.jocelyn.oneline.core.PhotoStore
import dev.jocelyn.oneline.core.rememberToday
import dev.jocelyn.oneline.slices.habits.HabitsForDayRow
import dev.jocelyn.oneline.ui.InlineEditableLine
import dev.jocelyn.oneline.ui.theme.faint
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.terracotta
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * Shows one journal day: the date header, the day's photo and note, and its habits row.
 * The Edit/Done toggle switches the day into in-place editing, where the prompt and the
 * photo controls appear.
 */
@Composable
fun DayScreen(
    epochDay: Long,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    vm: JournalLogViewModel = viewModel(),
) {
    val log by vm.log.collectAsState()
    // Keyed on epochDay, so the LocalDate is rebuilt only when the shown day changes, not on every
    // recomposition.
    val date = remember(epochDay) { LocalDate.ofEpochDay(epochDay) }
    // Used only to choose the prompt wording while editing.
    val isToday = date == rememberToday()
    val ctx = LocalContext.current
    // Keyed on epochDay, so opening a different day starts outside editing. The confirmation flag
    // below has no key and is not reset this way.
    var editing by remember(epochDay) { mutableStateOf(false) }

    // Re-derived whenever a new log value arrives or the date changes. Its photoUri and text are
    // read below without null checks.
    val entry = remember(log, date) { log.journalEntryFor(date) }

    // Removing the day's photo is destructive, so it asks first.
    var confirmRemovePhoto by remember { mutableStateOf(false) }
    // System Photo Picker; a picked image is attached to this day.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) vm.attachPhoto(epochDay, uri)
    }

    // Padding comes after verticalScroll, so the 8dp top and bottom space scrolls with the content
    // instead of framing a fixed viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Back arrow, date header and the Edit/Done toggle.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow only forwards to onBack; this screen does no cleanup of its own
            // before leaving.
            NavArrow("‹", onBack)

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The weekday name is localized with the default locale, then upper-cased with
                // Locale.ROOT, so the casing does not follow locale-specific rules such as Turkish
                // dotted i.
                Text(
                    text = date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())
                        .uppercase(Locale.ROOT),
                    color = muted,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = 1.sp,
                )
                // Builds "<month name> <day>, <year>". dayOfMonth is an Int, so single-digit days
                // get no leading zero.
                Text(
                    "${date.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${date.dayOfMonth}, ${date.year}",
                    color = ink,
                    fontSize = 18.sp,
                    fontFamily = FontFamily.Serif,
                )
            }

            // Toggles only the local flag. Nothing is saved here: the line saves on its ✓.
            Text(
                text = if (editing) "Done" else "Edit",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { editing = !editing }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = terracotta,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.SansSerif,
            )
        }

        // Copied into a local val so the null check below can smart-cast it. A property read twice
        // would not be smart-cast.
        val photo = entry.photoUri
        if (photo != null) {
            // While editing, tapping the photo picks a replacement.
            JournalPhoto(
                PhotoStore.model(ctx, photo),
                "This day's photo",
                18.dp,
                modifier = Modifier.padding(horizontal = 22.dp),
                onClick = if (editing) {
                    { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                } else {
                    // Outside editing no click handler is passed, so tapping the photo does
                    // nothing here.
                    null
                },
            )
            if (editing) {
                // This link only raises the confirmation flag. The actual removal happens in the
                // dialog's onConfirm further down.
                RemovePhotoLink(
                    onClick = { confirmRemovePhoto = true },
                    modifier = Modifier.padding(start = 14.dp),
                )
            }
        } else if (editing) {
            // The dashed add-photo box appears only while editing and with no photo. With neither
            // condition met, no photo area is drawn at all.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .height(130.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.5.dp, faint, RoundedCornerShape(16.dp))
                    .clickable {
                        // ImageOnly limits the picker to images. If the user backs out, the picker
                        // returns a null uri, which the launcher callback ignores.
                        pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This spacer and the matching one at the end share the leftover height equally.
                // That centres the icon and label inside the fixed 130dp box.
                Spacer(Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .border(1.5.dp, faint, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The plus sign is centred within a 30dp circle outlined in the same faint
                    // colour as the box border.
                    Text("+", color = faint, fontSize = 18.sp)
                }
                Text(
                    "Add a photo",
                    color = muted,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.SansSerif,
                )
                // Pairs with the top spacer to keep the content vertically centred.
                Spacer(Modifier.weight(1f))
            }
        }

        Column(
            modifier = Modifier.padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The prompt shows only while editing. It reads differently for today than for past
            // days.
            if (editing) {
                Text(
                    text = if (isToday) "What's one thing about today?" else "What happened on this day?",
                    color = ink,
                    fontSize = 20.sp,
                    fontFamily = FontFamily.Serif,
                )
            }

            // The line can leave or enter editing on its own through onEditingChange, and that
            // flips the whole screen's mode too. The draft is passed to saveNote on ✓.
            InlineEditableLine(
                savedText = entry.text,
                onSave = { vm.saveNote(epochDay, it) },
                placeholder = "Write it here…",
                editing = editing,
                onEditingChange = { editing = it },
            )

            // Receives the same editing flag, so its own edit controls switch in step with the
            // rest of the screen.
            HabitsForDayRow(
                epochDay = epochDay,
                editing = editing,
            )
        }

        // After the 16dp arrangement gap, this adds 8dp more, then the column's 8dp bottom padding
        // follows.
        Spacer(Modifier.height(8.dp))
    }

    // The dialog sits outside the scrolling column. Dismissing only clears the flag, while
    // confirming asks the view model to remove the photo and then clears it.
    if (confirmRemovePhoto) {
        ConfirmRemovePhoto(
            onDismiss = { confirmRemovePhoto = false },
            onConfirm = {
                vm.removePhoto(epochDay)
                confirmRemovePhoto = false
            },
        )
    }
}

/**
 * Draws a 34dp square arrow button. Clip comes before clickable, so the touch ripple stays inside
 * the rounded 10dp corners; the hairline border follows the same shape.
 */
@Composable
private fun NavArrow(glyph: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, hair, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is centred by the Box's contentAlignment. Any short string works, not only the
        // back arrow.
        Text(glyph, color = muted, fontSize = 16.sp, fontFamily = FontFamily.SansSerif)
    }
}

/*
 * Builds the day's journal screen: a date header with a streak pill, a year-review nudge, a
 * one-line editable entry, a photo slot and the habits row, with share, review and remove-photo
 * overlays drawn after the main column. Entry data comes from TodayViewModel's ui flow and the
 * whole log from JournalLogViewModel's log flow. Remembered boolean flags (editing, offerShare,
 * sharing, reviewing, confirmRemovePhoto) decide which overlays appear, and callbacks only flip
 * those flags or call the view model. Picked photos go to vm.attachPhoto, and each onFirstEntry
 * event can trigger a notification permission request.
 */
package dev.jocelyn.oneline.slices.journal

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import dev.jocelyn.oneline.core.PhotoStore
import dev.jocelyn.oneline.slices.habits.HabitsTodayRow
import dev.jocelyn.oneline.slices.share.Plate
import dev.jocelyn.oneline.slices.share.PlateSheet
import dev.jocelyn.oneline.slices.share.ShareOffer
import dev.jocelyn.oneline.slices.share.YearReviewDismissal
import dev.jocelyn.oneline.slices.share.YearReviewOffer
import dev.jocelyn.oneline.slices.share.YearReviewSheet
import dev.jocelyn.oneline.slices.share.plateStatsForDay
import dev.jocelyn.oneline.slices.share.showYearReviewOffer
import dev.jocelyn.oneline.slices.share.yearReviewOffer
import dev.jocelyn.oneline.ui.InlineEditableLine
import dev.jocelyn.oneline.ui.StreakPill
import dev.jocelyn.oneline.ui.theme.faint
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import java.time.format.TextStyle
import java.util.Locale

/**
 * The vm parameter defaults to viewModel(), and logVm is always obtained with viewModel() inside
 * the body, so both are scoped to the current ViewModelStoreOwner.
 */
@Composable
fun TodayScreen(
    modifier: Modifier = Modifier,
    vm: TodayViewModel = viewModel(),
) {
    val ui by vm.ui.collectAsState()
    val context = LocalContext.current
    var editing by remember { mutableStateOf(false) }
    val logVm: JournalLogViewModel = viewModel()
    var offerShare by remember { mutableStateOf(false) }
    var sharing by remember { mutableStateOf(false) }
    val fullLog by logVm.log.collectAsState()
    var reviewing by remember { mutableStateOf(false) }
    // Reads the stored dismissal once on first composition, then keeps it in local state so that
    // dismissing hides the offer at once without reading storage again.
    var dismissedYear by remember { mutableStateOf(YearReviewDismissal.dismissedYear(context)) }
    var confirmRemovePhoto by remember { mutableStateOf(false) }

    // Pick a single photo from the system picker.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.attachPhoto(uri)
    }

    // Once the first entry is saved, ask for notification permission if it isn't granted yet.
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* the result is not used here */ }
    // Keyed on Unit, so it starts once and collects onFirstEntry for as long as the screen stays
    // composed; every event checks the permission again, so a user who already granted it is not
    // prompted.
    LaunchedEffect(Unit) {
        vm.onFirstEntry.collect {
            // Below API 33 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so the
            // short-circuit skips both the check and the request.
            val needsAsk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            if (needsAsk) {
                notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    val today = ui.entry.date
    val hasEntry = ui.entry.text.isNotBlank()
    // hadEntry lags hasEntry, because the effect runs after composition applies; onSave uses it to
    // tell a first save from an edit. Example: the entry is blank and the user saves "walked", so
    // hadEntry is false, the line is not blank, isFirst is true and the share offer opens; a later
    // edit sees hadEntry true and offers nothing.
    var hadEntry by remember { mutableStateOf(false) }
    LaunchedEffect(hasEntry) { hadEntry = hasEntry }

    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(
                    today.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault()),
                    color = muted,
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Serif,
                )
                Text(
                    today.month.getDisplayName(TextStyle.FULL, Locale.getDefault()) +
                        " " + today.dayOfMonth,
                    color = ink,
                    fontSize = 32.sp,
                    fontFamily = FontFamily.Serif,
                )
            }
            // A streak of 0 hides the pill; 1 reads "1 day" and 5 reads "5 days".
            if (ui.streak > 0) {
                StreakPill(if (ui.streak == 1) "1 day" else "${ui.streak} days")
            }
        }

        // Year-in-review nudge, unless this year's offer was dismissed.
        val review = remember(fullLog, ui.entry.date) { fullLog.yearReviewOffer(ui.entry.date) }
        // review is remembered on fullLog and the entry date, so yearReviewOffer reruns only when
        // one of them changes; the offer and the flag together decide visibility.
        if (showYearReviewOffer(review, dismissedYear)) {
            YearReviewOffer(
                year = review.year,
                onOpen = { reviewing = true },
                onDismiss = {
                    YearReviewDismissal.dismiss(context, review.year)
                    dismissedYear = review.year
                },
            )
        }

        Text(
            "What's one thing about today?",
            color = ink,
            fontSize = 21.sp,
            fontFamily = FontFamily.Serif,
        )

        // isFirst is captured before vm.saveNote runs, so it reflects the state before this save
        // and not the updated ui.
        InlineEditableLine(
            savedText = ui.entry.text,
            onSave = { line ->
                val isFirst = !hadEntry && line.isNotBlank()
                vm.saveNote(line)
                if (isFirst) offerShare = true
            },
            placeholder = "Write it here…",
            editing = editing,
            onEditingChange = { editing = it },
        )

        // Collects the same log flow as fullLog, so both hold the same list; firstEver comes from
        // the plate stats for today and picks which share offer is shown.
        if (offerShare) {
            val log by logVm.log.collectAsState()
            val firstEver = remember(log, today) { log.plateStatsForDay(today).firstEver }
            ShareOffer(
                firstDay = firstEver,
                onShare = { sharing = true },
                onDismiss = { offerShare = false },
            )
        }

        // Photo — show today's, or offer to add one from the picker.
        // Tapping the photo replaces it via the picker.
        val photoUri = ui.entry.photoUri
        // With a photo present, tapping it reopens the picker to replace it. Removal only sets a
        // flag, and the confirm dialog below does the actual removal.
        if (photoUri != null) {
            JournalPhoto(
                model = PhotoStore.model(context, photoUri),
                contentDescription = "Today's photo",
                corner = 16.dp,
                onClick = { launchPicker(pickPhoto) },
            )
            RemovePhotoLink(onClick = { confirmRemovePhoto = true })
        } else {
            // Empty slot, a 140dp tappable outline; the weighted spacers at the top and bottom
            // center the plus circle and its label vertically.
            Column(
                Modifier
                    .fillMaxWidth()
                    .height(140.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.5.dp, faint, RoundedCornerShape(16.dp))
                    .clickable { launchPicker(pickPhoto) },
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .border(1.5.dp, faint, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("+", color = faint, fontSize = 18.sp, fontFamily = FontFamily.SansSerif)
                }
                Text(
                    "Add today's photo",
                    color = muted,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.SansSerif,
                )
                Spacer(Modifier.weight(1f))
            }
        }

        HabitsTodayRow()
        Spacer(Modifier.height(8.dp))
    }

    // The Plate as a share sheet, shown when the user asks to share.
    if (sharing) {
        val log by logVm.log.collectAsState()
        // The sheet opens on Plate.DAY, and onClose only clears the sharing flag; the share
        // offer's own flag stays as it was.
        PlateSheet(log = log, today = today, onClose = { sharing = false }, initialPlate = Plate.DAY)
    }
    if (reviewing) {
        // The year is recomputed from fullLog and today here because review is declared inside the
        // Column and is not in scope.
        val year = fullLog.yearReviewOffer(today).year
        YearReviewSheet(log = fullLog, year = year, onClose = { reviewing = false })
    }

    if (confirmRemovePhoto) {
        // Confirming removes the photo and then closes the dialog; dismissing only closes it and
        // keeps the photo.
        ConfirmRemovePhoto(
            onDismiss = { confirmRemovePhoto = false },
            onConfirm = {
                vm.removePhoto()
                confirmRemovePhoto = false
            },
        )
    }
}

/**
 * Limits the picker to images through ImageOnly; the chosen Uri arrives in the pickPhoto callback,
 * which ignores null when the user cancels.
 */
private fun launchPicker(
    pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    pickPhoto.launch(
        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
    )
}

package dev.jocelyn.oneline.slices.reminders

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.onTerracotta
import dev.jocelyn.oneline.ui.theme.surface
import dev.jocelyn.oneline.ui.theme.terracotta

/**
 * The evening-reminder card: an enable switch with a tap-to-edit exact time.
 *
 * A single surface card with a hairline border; label + sub-line on the left,
 * then the `Switch` on the right. The title is *interactive* — tapping it opens
 * a time picker so the user can move the reminder to any minute they like.
 * Enabling routes through the OS runtime permission; whether a notification can
 * actually appear independent of that is surfaced separately, as is the
 * "Send a test reminder now" control.
 */
@Composable
fun ReminderCard(
    modifier: Modifier = Modifier,
    vm: ReminderViewModel = viewModel(),
) {
    val setting by vm.setting.collectAsState()
    val context = LocalContext.current
    var showTimePicker by remember { mutableStateOf(false) }

    // Whether the app can actually appear in the notification panel — re-read
    // on resume so a user who just flipped it in system settings sees the
    // warning clear without an app restart.
    var notificationsAllowed by remember {
        // This is read once at first composition. After that, only the resume observer below
        // updates it.
        mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled())
    }
    // Exact alarms (API 31+) — without them the system may fall back to an
    // inexact alarm and the reminder can fire hours late.
    var exactAllowed by remember { mutableStateOf(ReminderScheduler.canScheduleExact(context)) }
    // Surfaced right after the user flips the switch on when they haven't yet
    // granted SCHEDULE_EXACT_ALARM.
    val showExactAlarmPromptState = remember { mutableStateOf(false) }
    // The card reads the MutableState through this delegate. The state object itself is handed to
    // the non-composable helpers so they can raise the prompt.
    var showExactAlarmPrompt by showExactAlarmPromptState

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer. onDispose removes the
    // old one, so a card that has left the screen is no longer refreshed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                notificationsAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled()
                val canExactNow = ReminderScheduler.canScheduleExact(context)
                // exactAllowed still holds the value from the previous resume here. Only a change
                // from denied to granted re-arms the alarm, so an ordinary resume does not
                // reschedule.
                if (canExactNow && !exactAllowed) {
                    // The grant came back from system settings — re-arm against
                    // the just-granted capability so the reminder stops firing
                    // inexact and late.
                    vm.reapply()
                }
                // This must come after the check above. Updating it first would make the change
                // from denied to granted invisible, and reapply would never run.
                exactAllowed = canExactNow
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // On denial nothing happens. The setting stays disabled, so the switch snaps back to off with
    // no message.
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) enableReminder(vm, context, showExactAlarmPromptState)
    }
    // Unlike the enable path, a denial here is reported. The user tapped expecting a visible
    // result.
    val testNotifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) fireTest(context)
        else Toast.makeText(
            context,
            "Notifications are off. Turn them on for Onebit in system settings.",
            Toast.LENGTH_LONG,
        ).show()
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(surface)
                .border(1.dp, hair, RoundedCornerShape(14.dp))
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Only the text column opens the picker, and only while enabled. Changing the time
            // requires turning the reminder on first.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(enabled = setting.enabled) { showTimePicker = true },
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Evening reminder",
                    color = ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif,
                )
                Text(
                    text = if (setting.enabled) {
                        "Every day at ${setting.label}  ·  tap to change"
                    } else {
                        "Off"
                    },
                    color = muted,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.SansSerif,
                )
            }
            // Turning the reminder off needs no permission and applies immediately. Turning it on
            // may first wait on a permission dialog.
            Switch(
                checked = setting.enabled,
                onCheckedChange = { on ->
                    if (on) requestEnable(context, notifPermission, vm, showExactAlarmPromptState)
                    else vm.setEnabled(false)
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = onTerracotta,
                    checkedTrackColor = terracotta,
                    uncheckedTrackColor = hair,
                ),
            )
        }

        // The OS permission is one thing; the app's notification posture is
        // another. Without the terracotta warning the card silently lies.
        if (setting.enabled && !notificationsAllowed) {
            // This appears only while the reminder is enabled, so a disabled reminder never nags
            // about notifications.
            Text(
                text = "Notifications are off, so this reminder can’t reach you — tap to turn them on.",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { openNotificationSettings(context) }
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                color = terracotta,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                fontFamily = FontFamily.SansSerif,
            )
        }

        // This is driven by exactAllowed, which is refreshed on resume. The warning clears once
        // the user returns from granting.
        if (setting.enabled && !exactAllowed) {
            // API-31+ inexact fallback: the reminder can arrive hours late.
            // Surface the fix with the same tappable-warning idiom the
            // notification-block gets above.
            Text(
                text = "Android may delay this reminder by hours — tap to allow exact alarms.",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { openExactAlarmSettings(context) }
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                color = terracotta,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                fontFamily = FontFamily.SansSerif,
            )
        }

        // Independent of the daily alarm — proves the notification channel and
        // permission work *right now*, without the user waiting for evening.
        Text(
            text = "Send a test reminder now",
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    // Own permission path so the button works before the daily
                    // reminder is ever enabled.
                    val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED
                    // This checks the permission, not the app's notification toggle. A blocked
                    // toggle is caught by the result of ReminderNotifications.show instead.
                    if (needsPermission) testNotifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    else fireTest(context)
                }
                .padding(horizontal = 4.dp, vertical = 6.dp),
            color = terracotta,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.SansSerif,
        )
    }

    // The picker's state is created when the dialog enters composition. Each opening therefore
    // starts from the saved hour and minute, and a cancelled edit is not kept.
    if (showTimePicker) {
        TimePickerDialog(
            initialHour = setting.hour,
            initialMinute = setting.minute,
            onDismiss = { showTimePicker = false },
            onConfirm = { h, m ->
                vm.setTime(h, m)
                showTimePicker = false
            },
        )
    }

    // This is raised only by enableReminder. Dismissing it does not ask again until the reminder
    // is re-enabled.
    if (showExactAlarmPrompt) {
        AlertDialog(
            onDismissRequest = { showExactAlarmPrompt = false },
            confirmButton = {
                TextButton(onClick = {
                    showExactAlarmPrompt = false
                    openExactAlarmSettings(context)
                }) { Text("Allow exact alarms") }
            },
            dismissButton = {
                TextButton(onClick = { showExactAlarmPrompt = false }) { Text("Not now") }
            },
            title = { Text("Allow exact alarms for punctual reminders?") },
            text = {
                Text(
                    "Android can otherwise delay this reminder by hours. " +
                        "Without exact alarms it may also not return after this phone reboots until you open Onebit.",
                )
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimePickerDialog(
    initialHour: Int,
    initialMinute: Int,
    onDismiss: () -> Unit,
    onConfirm: (hour: Int, minute: Int) -> Unit,
) {
    // is24Hour = false only changes the dial. state.hour is still 0–23, so 9:30 PM confirms as
    // (21, 30).
    val state = rememberTimePickerState(initialHour = initialHour, initialMinute = initialMinute, is24Hour = false)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(state.hour, state.minute) }) { Text("Set") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Set reminder time") },
        text = { TimePicker(state = state) },
    )
}

/** Turns the daily alarm on, then offers the exact-alarm grant if the
 *  scheduler can't set exact alarms yet. */
private fun enableReminder(
    vm: ReminderViewModel,
    context: Context,
    showExactAlarmPrompt: MutableState<Boolean>,
) {
    vm.setEnabled(true)
    // The check runs after enabling, so the reminder is already on even if the user declines the
    // grant. It then runs inexactly, with the warning below shown.
    if (!ReminderScheduler.canScheduleExact(context)) showExactAlarmPrompt.value = true
}

/** Turns the daily reminder on, asking for the notification permission first
 *  on API 33+ when it isn't granted yet. */
private fun requestEnable(
    context: Context,
    notifPermission: androidx.activity.result.ActivityResultLauncher<String>,
    vm: ReminderViewModel,
    showExactAlarmPrompt: MutableState<Boolean>,
) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that the reminder is
    // enabled directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        // If permission is already granted, enabling happens at once. Otherwise it happens in the
        // launcher callback, only after a grant.
        if (granted) enableReminder(vm, context, showExactAlarmPrompt)
        else notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        enableReminder(vm, context, showExactAlarmPrompt)
    }
}

/** Posts an on-demand test reminder and reports the outcome in a toast. */
private fun fireTest(context: Context) {
    // A false result means nothing was posted. The longer toast gives time to read the fix.
    val posted = ReminderNotifications.show(context)
    Toast.makeText(
        context,
        if (posted) "Test reminder sent — pull down to see it."
        else "Notifications are off. Turn them on for Onebit in system settings.",
        if (posted) Toast.LENGTH_SHORT else Toast.LENGTH_LONG,
    ).show()
}

/** Deep-link to this app's notification settings page. */
private fun openNotificationSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    // startActivity throws if no activity handles the intent. The failure is swallowed, so the tap
    // just does nothing.
    runCatching { context.startActivity(intent) }
}

/** Deep-link to this app's exact-alarm grant page (API 31+). No-op below. */
private fun openExactAlarmSettings(context: Context) {
    // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists only from API 31, the level where exact alarms
    // need a grant.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    // The package: URI points the settings screen at this app rather than a list of all apps.
    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
        .setData(Uri.fromParts("package", context.packageName, null))
    runCatching { context.startActivity(intent) }
}

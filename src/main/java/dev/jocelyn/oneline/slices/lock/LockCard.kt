/*
 * Renders a settings row whose switch turns the journal lock on or off through LockViewModel, and
 * blocks turning it on while the phone cannot authenticate. The lock state comes from the view
 * model's enabled flow. Whether the phone can authenticate comes from canAuthenticate, held in
 * local Compose state and checked again on every ON_RESUME. Together the two values pick the
 * subtitle, whether the switch can be used, and whether a tappable hint that opens the system
 * security settings is shown.
 */
package dev.jocelyn.oneline.slices.lock

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
 * Settings card: "Lock the journal". The switch is disabled (with an explanation)
 * when the phone has no fingerprint / screen lock to back the prompt.
 */
@Composable
fun LockCard(modifier: Modifier = Modifier, vm: LockViewModel = viewModel()) {
    // Every check below compares this with true, so any other value, including null, reads as off.
    val enabled by vm.enabled.collectAsState()
    val context = LocalContext.current

    // remember keeps the first check across recompositions, so only the resume observer below ever
    // refreshes it.
    var canAuth by remember { mutableStateOf(canAuthenticate(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-check on resume, e.g. after the user returns from setting up a screen lock.
    DisposableEffect(lifecycleOwner) {
        // Writing canAuth from the observer triggers recomposition, so the subtitle, the switch
        // and the hint all update together.
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) canAuth = canAuthenticate(context)
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // Removing the observer when the composable leaves or lifecycleOwner changes stops an old
        // observer from writing state that is no longer shown.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(surface)
                .border(1.dp, hair, RoundedCornerShape(14.dp))
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    text = "Lock the journal",
                    color = ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif,
                )
                // The order of the when branches matters: enabled is checked first. For example,
                // enabled true with canAuth false still shows the fingerprint text rather than the
                // setup prompt.
                Text(
                    text = when {
                        enabled == true -> "Asks for your fingerprint or screen lock each time you open it"
                        !canAuth -> "Set up a screen lock on this phone first"
                        else -> "Off"
                    },
                    color = muted,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.SansSerif,
                )
            }
            // The checked state follows the view model's flow, not local state, so the switch only
            // moves once setEnabled updates the flow.
            Switch(
                checked = enabled == true,
                onCheckedChange = { vm.setEnabled(it) },
                // keep an already-on switch usable (so it can be turned off) even if the
                // phone later loses its lock; only block *enabling* without a lock.
                enabled = canAuth || enabled == true,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = onTerracotta,
                    checkedTrackColor = terracotta,
                    uncheckedTrackColor = hair,
                ),
            )
        }
        // This condition is the exact case in which the switch above is disabled: no lock
        // available and the feature is off.
        if (!canAuth && enabled != true) {
            Text(
                text = "This phone has no fingerprint or screen lock set up — tap to set one up.",
                color = terracotta,
                fontSize = 12.sp,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 16.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // runCatching swallows any exception from startActivity, such as no
                        // activity handling the intent, so the tap does nothing instead of
                        // crashing.
                        runCatching { context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
                    }
                    .padding(4.dp),
            )
        }
    }
}

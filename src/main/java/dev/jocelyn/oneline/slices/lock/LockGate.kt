package dev.jocelyn.oneline.slices.lock

import android.app.KeyguardManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.WindowManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.jocelyn.oneline.ui.theme.hair
import dev.jocelyn.oneline.ui.theme.ink
import dev.jocelyn.oneline.ui.theme.muted
import dev.jocelyn.oneline.ui.theme.onTerracotta
import dev.jocelyn.oneline.ui.theme.paper
import dev.jocelyn.oneline.ui.theme.terracotta

/** Unwrap the (possibly themed) Context chain to the hosting activity — BiometricPrompt needs a FragmentActivity. */
fun Context.findActivity(): FragmentActivity? {
    var c: Context? = this
    while (c is ContextWrapper) {
        // FragmentActivity is itself a ContextWrapper, so it is tested before unwrapping. The
        // result is null when the chain ends without one, e.g. at a non-wrapper base context.
        if (c is FragmentActivity) return c
        c = c.baseContext
    }
    return null
}

/**
 * The authenticators we ask the system for: any biometric (strong or weak), with the device-credential
 * fallback so the journal opens on any phone the user can already unlock (PIN, pattern, password).
 */
private fun allowed(): Int =
    BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL

/**
 * Whether this device has something to gate on: its own screen lock (KeyguardManager), or else a
 * usable biometric. If there's neither, the gate fails open and lets the user in — gating them behind
 * something they can't pass would be a lockout, and the setting is opt-in.
 */
fun canAuthenticate(context: Context): Boolean {
    val km = ContextCompat.getSystemService(context, KeyguardManager::class.java)
    // A null KeyguardManager counts as not secure and falls through to the biometric check.
    if (km?.isDeviceSecure == true) return true
    return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
        BiometricManager.BIOMETRIC_SUCCESS
}

private fun promptInfo(): BiometricPrompt.PromptInfo {
    val builder = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Onebit")
        .setSubtitle("Unlock your journal")
    // The BIOMETRIC_WEAK | DEVICE_CREDENTIAL combination is passed only on R (API 30) and up.
    // Older releases get the deprecated credential flag instead. No negative button text is set,
    // because the builder rejects one when device credential is allowed.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        builder.setAllowedAuthenticators(allowed()).build()
    } else {
        @Suppress("DEPRECATION")
        builder.setDeviceCredentialAllowed(true).build()
    }
}

/**
 * The app-lock seam. While the lock is enabled it renders the unlock screen until the user
 * authenticates; only then does it show [content].
 *  - While the setting loads it shows the locked face, never a flash of the journal.
 *  - It prompts on first composition and again every time the app comes back to the foreground,
 *    and re-locks when the app is stopped (unless a prompt is up).
 *  - While the lock is enabled, FLAG_SECURE blanks the Recents thumbnail, screenshots and screen
 *    recording.
 * Tapping Unlock runs the biometric/credential prompt again. The prompt is only shown while the
 * lifecycle is RESUMED, so nothing lands behind the launcher.
 */
@Composable
fun LockGate(
    vm: LockViewModel = viewModel(),
    content: @Composable () -> Unit,
) {
    val enabled by vm.enabled.collectAsState()
    val context = LocalContext.current
    // The lookup re-runs only when the Context instance changes.
    val activity = remember(context) { context.findActivity() }
    val lifecycleOwner = LocalLifecycleOwner.current
    var unlocked by remember { mutableStateOf(false) }
    // Set while a BiometricPrompt is up. Dedupes the autoprompt against ON_RESUME firing alongside
    // the prompt's own result, and keeps ON_STOP from re-locking under the prompt's sheet.
    var showing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The latest facts for the lifecycle observer below, read without re-registering the observer.
    val fresh by rememberUpdatedState(Triple(enabled, unlocked, showing))

    /**
     * Show the system biometric/credential sheet. `unlocked` is set ONLY on success. Shows only while
     * [lifecycleOwner] is RESUMED. [force] lets the manual "Unlock" tap run even when a prompt is
     * already marked in-flight. Cancels are silent; every other error is shown verbatim.
     */
    fun authenticate(force: Boolean = false) {
        // These early returns come before showing is set, so a missing activity or a non-resumed
        // lifecycle never leaves the in-flight flag stuck true.
        val host = activity ?: return
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        // The flag is checked before it is set, so the ON_RESUME observer and the LaunchedEffect
        // cannot both open a sheet. A forced call skips this check and can stack a second prompt.
        if (showing && !force) return
        showing = true
        val prompt = BiometricPrompt(
            host,
            ContextCompat.getMainExecutor(host),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Callbacks run on the main executor, so these Compose state writes happen on
                    // the main thread.
                    showing = false
                    error = null
                    unlocked = true
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    showing = false
                    // Cancel codes map to null, which also clears any earlier error from the
                    // screen.
                    error = when (errorCode) {
                        // User backed out / dismissed the sheet / system cancelled: not an error to show.
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                        BiometricPrompt.ERROR_CANCELED -> null
                        else -> errString.toString()
                    }
                }
            },
        )
        prompt.authenticate(promptInfo())
    }

    // Registered on the lifecycle owner. ON_STOP is when "the user left".
    //  - Re-LOCK on stopping, unless a prompt is up (its own sheet can fire ON_STOP).
    //  - AUTO-prompt on resuming while locked and no prompt is up.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            val (isEnabled, isUnlocked, isShowing) = fresh
            when (event) {
                // The prompt's own sheet can stop the activity; re-locking then would throw away
                // the success that follows.
                Lifecycle.Event.ON_STOP -> if (!isShowing) unlocked = false
                // Comparing enabled == true treats the loading state (null) as off, so no prompt
                // appears before the setting is known.
                Lifecycle.Event.ON_RESUME -> if (isEnabled == true && !isUnlocked && !isShowing) {
                    authenticate()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed when the lifecycle owner changes, so two observers never prompt
        // at once.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // First arrival — and the switch flipping on — while locked: prompt. Guarded so it never
    // re-fires over an in-flight prompt, and never when the setting is known to be off.
    LaunchedEffect(enabled, unlocked) {
        // showing is read, not keyed, so a prompt ending does not by itself re-run this effect.
        // Only enabled or unlocked changing does.
        if (enabled == true && !unlocked && !showing) {
            authenticate()
        }
    }

    // The window half of the guarantee: FLAG_SECURE is held while the lock is enabled, and cleared
    // when the setting or the activity changes or the gate leaves composition.
    DisposableEffect(enabled, activity) {
        val window = activity?.window
        if (enabled == true && window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        // The flag is cleared on every dispose, even if it was never set, e.g. when enabled was
        // null.
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }

    when {
        // Setting not loaded yet → show the locked face (not the journal) until we know.
        enabled == null -> LockedScreen(null, null, null)
        // Locked but this device has no screen lock to prompt against → can't gate; let them in with
        // an honest note.
        enabled != false && !unlocked && !canAuthenticate(context) ->
            LockedScreen("This phone has no screen lock set up any more, so the journal can’t ask for one.", null) {
                unlocked = true
            }
        // Locked → show the last error (if any) and offer to prompt again.
        enabled != false && !unlocked ->
            LockedScreen(error, onUnlock = { authenticate(force = true) }, onOpenAnyway = null)
        // Unlocked, or the lock is off: show the journal. If we got here OFF (not unlocked), pin
        // `unlocked` so flipping the switch back ON doesn't bounce a user who just turned it off.
        else -> {
            // SideEffect defers the write until after composition commits, so state is not mutated
            // mid-composition. Pinning only happens when enabled is exactly false, never while it
            // is still loading (null).
            if (enabled == false) SideEffect { unlocked = true }
            content()
        }
    }
}

@Composable
private fun LockedScreen(message: String?, onUnlock: (() -> Unit)?, onOpenAnyway: (() -> Unit)?) {
    Box(
        Modifier
            .fillMaxSize()
            .background(paper)
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Onebit", color = ink, fontSize = 24.sp, fontFamily = FontFamily.Serif)
            Text(
                text = message ?: "Your journal is locked.",
                color = muted,
                fontSize = 14.sp,
                fontFamily = FontFamily.SansSerif,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
            if (onUnlock != null) FilledAction("Unlock", onUnlock)
            if (onOpenAnyway != null) FilledAction("Open anyway", onOpenAnyway)
        }
    }
}

/** A primary (terracotta) action button. */
@Composable
private fun FilledAction(label: String, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(terracotta)
            .border(1.dp, hair, RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(horizontal = 26.dp, vertical = 11.dp),
        color = onTerracotta,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
    )
}

/*
 * Drives the settings screen from MainActivity against the app's real event store: theme choice,
 * the app lock and its gate, backup export and restore, the event-log viewer and the about links.
 * Content URIs are faked through the content-resolver shadow: source serves fixed bytes, sink
 * captures writes, and answerPicker hands one back as the result of the document picker the last
 * tap started. The lock tests set the device's screen lock and biometrics through shadows and wait
 * for FLAG_SECURE as the sign the gate has the setting. They then stop and resume the activity so
 * the gate shows.
 */
package dev.jocelyn.oneline.settings

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.AppTestKit
import dev.jocelyn.oneline.MainActivity
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.core.EventRecord
import dev.jocelyn.oneline.core.PhotoStore
import dev.jocelyn.oneline.slices.appearance.ThemeChanged
import dev.jocelyn.oneline.slices.appearance.ThemeMode
import dev.jocelyn.oneline.slices.backup.encodeBackup
import dev.jocelyn.oneline.slices.journal.NoteWritten
import dev.jocelyn.oneline.slices.lock.AppLockChanged
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** The settings jobs, driven from MainActivity on the app's real event log. */
@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val freshViewModels = AppTestKit.freshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<OneLineApp>()
    private val store = app.container.eventStore

    /**
     * Takes the first emission of the store's event flow as a snapshot of the current log.
     */
    private fun log() = runBlocking { store.events.first() }

    private fun until(condition: () -> Boolean) = with(AppTestKit) { rule.until(condition) }

    private fun waitForText(text: String, substring: Boolean = false) = with(AppTestKit) { rule.shows(text, substring) }

    private fun openSettings() {
        waitForText("⚙")
        rule.onNodeWithText("⚙").performClick()
        waitForText("Settings")
    }

    /**
     * Scrolls before clicking, since many settings rows sit below the fold.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** A content URI whose reads come from [bytes]. */
    private fun source(name: String, bytes: ByteArray): Uri = Uri.parse("content://test/$name").also {
        // The supplier builds a new stream on each open, so the same URI can be read again, as the
        // second restore does.
        shadowOf(app.contentResolver).registerInputStreamSupplier(it) { ByteArrayInputStream(bytes) }
    }

    /** A content URI whose writes land in [out]. */
    private fun sink(name: String, out: ByteArrayOutputStream): Uri = Uri.parse("content://test/$name").also {
        // One stream object is registered, so every write to this URI accumulates in out.
        shadowOf(app.contentResolver).registerOutputStream(it, out)
    }

    /** Answers the document picker the last tap launched with [uri]. */
    private fun answerPicker(uri: Uri) {
        // Idles first so the tap's launch has been recorded. The request is taken from the
        // shadow's queue, and the result is delivered with the request's own intent so it reaches
        // the launcher that started it.
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun deviceSecure(secure: Boolean = true) {
        // The keyguard and the biometric manager are set together, so the app sees the device as
        // either able or unable to authenticate, never a mix.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(secure)
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(
            app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(secure)
    }

    /** Waits until the lock gate has taken the lock's setting: it holds FLAG_SECURE while the lock is on. */
    private fun untilSecured() = until { rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }

    /** Stops and resumes the activity, as leaving and reopening the app does. */
    private fun leaveAndReturn() {
        // Moving to CREATED stops the activity and RESUMED brings it back, which is the return the
        // gate tests check.
        val scenario = rule.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    /**
     * Writes the entries in the map's iteration order, closing each one before the next. use
     * closes the zip stream, which finishes the archive before toByteArray reads it.
     */
    private fun zip(entries: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
        }
    }.toByteArray()

    @Test
    fun themeChoiceIsRecorded() {
        openSettings()
        tap("Dark")
        until { log().lastOrNull() == ThemeChanged(ThemeMode.DARK) }
        // The chosen option must also show as selected.
        with(AppTestKit) { rule.shows(hasText("Dark") and isSelected()) }
    }

    @Test
    fun lockSwitchRecordsTheChoiceAndSecuresTheWindow() {
        deviceSecure()
        openSettings()
        // The reminder's switch comes first on the screen, the lock's second.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // Looks for the event anywhere in the log, not only in last place.
        until { AppLockChanged(true) in log() }
        untilSecured()
        // Turning it on from inside the app does not lock the user out.
        rule.onNodeWithText("Lock the journal").assertExists()
    }

    @Test
    fun lockNeedsAScreenLockAndPointsToSecuritySettings() {
        deviceSecure(false)
        openSettings()
        rule.onNodeWithText("Set up a screen lock on this phone first").assertExists()
        // The lock's switch, the second toggleable, is disabled.
        rule.onAllNodes(isToggleable())[1].assertIsNotEnabled()
        tap("This phone has no fingerprint or screen lock set up — tap to set one up.")
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test
    fun lockGateHidesTheJournalUntilTheUserAuthenticates() {
        deviceSecure()
        waitForText("Today")
        // The lock is turned on straight through the store while the journal is already open.
        runBlocking { store.append(AppLockChanged(true)) }
        untilSecured()
        leaveAndReturn()
        // The journal's tab label must be gone while the gate shows.
        waitForText("Your journal is locked.")
        rule.onNodeWithText("Today").assertDoesNotExist()

        // A successful result from the biometric prompt shadow opens the gate.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitForText("Today")
        rule.onNodeWithText("Your journal is locked.").assertDoesNotExist()
    }

    @Test
    fun lockGateWithoutAScreenLockOffersOpenAnyway() {
        deviceSecure(false)
        waitForText("Today")
        runBlocking { store.append(AppLockChanged(true)) }
        untilSecured()
        leaveAndReturn()
        waitForText("Open anyway")
        rule.onNodeWithText("Today").assertDoesNotExist()
        rule.onNodeWithText("Open anyway").performClick()
        waitForText("Today")
    }

    @Test
    fun exportWritesAZipOfTheLogAndThePhotos() {
        runBlocking { store.append(NoteWritten(epochDay = 20_000, text = "kept")) }
        // This photo is written straight into the folder with no event attaching it, and the
        // export still includes it.
        File(PhotoStore.dir(app), "p.jpg").writeBytes(byteArrayOf(1, 2, 3))
        val out = ByteArrayOutputStream()
        openSettings()
        tap("Export backup")
        answerPicker(sink("backup.zip", out))
        waitForText("Backed up 1 event + 1 photo")

        // Reads every entry back by name, in the order the archive holds them.
        val entries = ZipInputStream(out.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
        }
        // backup.json comes first, then each photo under photos/.
        assertEquals(listOf("backup.json", "photos/p.jpg"), entries.keys.toList())
        assertArrayEquals(byteArrayOf(1, 2, 3), entries["photos/p.jpg"])
        val json = Json.parseToJsonElement(entries["backup.json"]!!.decodeToString()).jsonObject
        assertEquals("onebit", json["app"]!!.jsonPrimitive.content)
        assertEquals("1", json["version"]!!.jsonPrimitive.content)
        val event = json["events"]!!.jsonArray.single().jsonObject
        // Each exported event carries its type string, with its fields nested under event.
        assertEquals("journal.note_written", event["type"]!!.jsonPrimitive.content)
        assertEquals("kept", event["event"]!!.jsonObject["text"]!!.jsonPrimitive.content)
    }

    @Test
    fun restoreMergesAZipOnceAndRestoresItsPhotos() {
        runBlocking { store.append(NoteWritten(epochDay = 1, text = "held")) }
        // snapshot returns the stored records, so the file repeats the held event exactly as
        // stored plus one new record.
        val held = runBlocking { store.snapshot() }
        val fresh = EventRecord(type = "journal.note_written",
            payload = """{"type":"journal.note_written","epochDay":2,"text":"restored"}""", occurredAt = 5)
        val file = source("in.zip", zip(mapOf("backup.json" to encodeBackup(held + fresh, 0).toByteArray(), "photos/q.jpg" to byteArrayOf(7))))
        openSettings()

        tap("Restore")
        answerPicker(file)
        // Only the new one of the file's two events is appended; the held one is recognized as
        // already present.
        waitForText("Added 1 new event (2 in file) + 1 photo")
        assertEquals(NoteWritten(epochDay = 2, text = "restored"), log().last())
        assertArrayEquals(byteArrayOf(7), File(PhotoStore.dir(app), "q.jpg").readBytes())

        // Restoring the same file again adds nothing and leaves the log at two events.
        tap("Restore")
        answerPicker(file)
        waitForText("Already up to date — nothing new to restore")
        assertEquals(2, log().size)
    }

    @Test
    fun restoreTakesRawJsonAndRefusesAForeignFile() {
        val fresh = EventRecord(type = "journal.note_written",
            payload = """{"type":"journal.note_written","epochDay":3,"text":"raw"}""", occurredAt = 9)
        // A bare backup JSON, not a zip, is accepted too.
        val raw = source("raw.json", encodeBackup(listOf(fresh), 0).toByteArray())
        // Tagged for another app, so restore must fail and append nothing.
        val foreign = source("other.json", """{"app":"other","exportedAt":0,"events":[]}""".toByteArray())
        openSettings()

        tap("Restore")
        answerPicker(raw)
        waitForText("Restored 1 event")
        assertEquals(listOf(NoteWritten(epochDay = 3, text = "raw")), log())

        tap("Restore")
        answerPicker(foreign)
        waitForText("Restore failed: Not an Onebit backup")
        assertEquals(1, log().size)
    }

    @Test
    fun eventLogShowsSavesAndCloses() {
        runBlocking { store.append(NoteWritten(epochDay = 20_000, text = "a line")) }
        val out = ByteArrayOutputStream()
        openSettings()
        tap("Read the event log")
        waitForText("journal.note_written", substring = true)
        // Each field on its own line, its name padded to the longest one ("epochDay"), below the
        // fold of the log's list on this small screen.
        val field = hasText("text      \"a line\"", substring = true)
        // The log's list is lazy, so the field's row is scrolled to before it can be found in the
        // tree.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(field)
        rule.onNode(field).assertExists()

        rule.onNodeWithText("Save .txt").performClick()
        answerPicker(sink("log.txt", out))
        waitForText("Wrote 1 event to a readable log")
        val text = out.toString(Charsets.UTF_8.name())
        // The saved text starts with its header and holds the event's type and its quoted text.
        assertTrue(text.startsWith("Onebit — event log"))
        assertTrue("journal.note_written" in text && "\"a line\"" in text)

        rule.onNodeWithText("Close").performClick()
        rule.waitForIdle()
        // After Close, the viewer's title is gone.
        rule.onNodeWithText("Event log").assertDoesNotExist()
    }

    @Test
    fun aboutShowsPrivacyLinksAndVersion() {
        openSettings()
        rule.onNodeWithText("Your entries, photos and habits stay on your device.", substring = true).assertExists()
        rule.onNodeWithText("Version 1.0").performScrollTo().assertExists()
        tap("Privacy policy")
        val first = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, first.action)
        // The link must carry a non-empty t query parameter.
        assertEquals("/one-line-a-day/privacy.html", first.data!!.path)
        assertTrue(first.data!!.getQueryParameter("t")!!.isNotEmpty())
        tap("What's new & download")
        val second = shadowOf(rule.activity).nextStartedActivity
        assertEquals("/one-line-a-day/", second.data!!.path)
        // For the second link, t only has to be present.
        assertNotEquals(null, second.data!!.getQueryParameter("t"))
    }
}

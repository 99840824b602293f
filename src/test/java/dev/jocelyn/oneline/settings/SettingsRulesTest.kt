/*
 * Checks the rules under the settings screen: which app tags decodeBackup accepts, how
 * PhotoStore.writeFromBackup stays in its folder and keeps existing files, and the themeMode and
 * appLockEnabled projections over a log. It runs under the Android runner because PhotoStore needs
 * a Context.
 */
package dev.jocelyn.oneline.settings

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.core.PhotoStore
import dev.jocelyn.oneline.slices.appearance.ThemeChanged
import dev.jocelyn.oneline.slices.appearance.ThemeMode
import dev.jocelyn.oneline.slices.appearance.themeMode
import dev.jocelyn.oneline.slices.backup.decodeBackup
import dev.jocelyn.oneline.slices.lock.AppLockChanged
import dev.jocelyn.oneline.slices.lock.appLockEnabled
import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the settings jobs rest on: backup recognition, photo restore, and the projections. */
@RunWith(AndroidJUnit4::class)
class SettingsRulesTest {

    /**
     * A one-event backup with the given app tag. decodeBackup must return the inner event object's
     * JSON as the payload and 3 as occurredAt.
     */
    private fun backup(app: String) =
        """{"app":"$app","version":7,"exportedAt":0,"events":[{"type":"t","occurredAt":3,"event":{"type":"t","x":1}}]}"""

    @Test
    fun decodeBackupTakesTheCurrentAndLegacyTagsAndRefusesAForeignOne() {
        // The legacy tag still decodes, and the payload is the nested event object as JSON text.
        val legacy = decodeBackup(backup("one-line-a-day")).single()
        assertEquals("""{"type":"t","x":1}""", legacy.payload)
        assertEquals(3L, legacy.occurredAt)
        assertEquals(1, decodeBackup(backup("onebit")).size)
        // Any other tag throws with this fixed message, which the restore screen shows after
        // "Restore failed: ".
        val refused = assertThrows(IllegalArgumentException::class.java) { decodeBackup(backup("other")) }
        assertEquals("Not an Onebit backup", refused.message)
    }

    @Test
    fun writeFromBackupStaysInThePhotoFolderAndNeverOverwrites() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // A name that climbs out of the photo folder throws, and no file appears in filesDir.
        assertThrows(IOException::class.java) { PhotoStore.writeFromBackup(context, "../x.jpg", byteArrayOf(1)) }
        assertFalse(File(context.filesDir, "x.jpg").exists())

        // Returns true when it writes. For a name that already exists it returns false and keeps
        // the first bytes.
        assertTrue(PhotoStore.writeFromBackup(context, "a.jpg", byteArrayOf(1)))
        assertFalse(PhotoStore.writeFromBackup(context, "a.jpg", byteArrayOf(2)))
        assertArrayEquals(byteArrayOf(1), PhotoStore.fileForKey(context, "a.jpg").readBytes())
    }

    @Test
    fun themeModeAndAppLockFollowTheLatestEventWithDefaults() {
        assertEquals(ThemeMode.SYSTEM, emptyList<ThemeChanged>().themeMode())
        // Only ThemeChanged events count: the lock event in between is skipped and the last theme
        // wins.
        assertEquals(ThemeMode.LIGHT, listOf(ThemeChanged(ThemeMode.DARK), AppLockChanged(true), ThemeChanged(ThemeMode.LIGHT)).themeMode())
        assertFalse(emptyList<AppLockChanged>().appLockEnabled())
        // The lock follows its own latest event, false here, whatever other events sit between.
        assertFalse(listOf(AppLockChanged(true), ThemeChanged(ThemeMode.DARK), AppLockChanged(false)).appLockEnabled())
    }
}

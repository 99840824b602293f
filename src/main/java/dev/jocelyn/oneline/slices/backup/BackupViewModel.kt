package dev.jocelyn.oneline.slices.backup

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.jocelyn.oneline.OneLineApp
import dev.jocelyn.oneline.core.PhotoStore
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Backup settings: export / restore the event log, and view it as text.
 *
 * Restore is a MERGE, not a replace: imported events are merged into whatever is
 * already on the device. Export writes a ZIP backup (`backup.json` + `photos/`);
 * restore accepts either that ZIP or a raw JSON file.
 */
class BackupViewModel(app: Application) : AndroidViewModel(app) {

    private val store = (app as OneLineApp).container.eventStore
    private val resolver get() = getApplication<Application>().contentResolver

    /** One-line result of the last export/restore, or null. */
    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status

    /** Full log text while the log viewer is open, else null. */
    private val _logText = MutableStateFlow<String?>(null)
    val logText: StateFlow<String?> = _logText

    fun viewLog(): Job = viewModelScope.launch {
        _logText.value =
            withContext(Dispatchers.IO) { renderEventLog(store.snapshot(), System.currentTimeMillis()) }
    }

    fun dismissLog() {
        _logText.value = null
    }

    /** Export to [uri] as a ZIP of backup.json + photos/. */
    fun exportTo(uri: Uri): Job = viewModelScope.launch {
        // Every failure, including a null stream, becomes a status line and never reaches the
        // caller.
        _status.value = withContext(Dispatchers.IO) {
            try {
                val events = store.snapshot()
                val json = encodeBackup(events, System.currentTimeMillis())
                // A missing directory gives null from listFiles, which becomes an empty list.
                // Subdirectories are skipped.
                val photos = PhotoStore.dir(getApplication()).listFiles()?.filter { it.isFile }.orEmpty()
                resolver.openOutputStream(uri)?.use { out ->
                    ZipOutputStream(out).use { zip ->
                        zip.putNextEntry(ZipEntry(BACKUP_JSON))
                        zip.write(json.toByteArray(Charsets.UTF_8))
                        zip.closeEntry()
                        for (file in photos) {
                            // These flat "photos/<name>" entries are the paths importZip looks
                            // for.
                            zip.putNextEntry(ZipEntry("$PHOTO_DIR/${file.name}"))
                            file.inputStream().use { it.copyTo(zip) }
                            zip.closeEntry()
                        }
                    }
                } ?: error("Couldn't open file")
                // For example, 5 events and 1 photo give "Backed up 5 events + 1 photo".
                val photoNote = if (photos.isEmpty()) "" else " + ${plural(photos.size, "photo")}"
                "Backed up ${plural(events.size, "event")}$photoNote"
            } catch (e: Exception) {
                "Export failed: ${e.message ?: "unknown error"}"
            }
        }
    }

    /** Export the human-readable event log to [uri]; this is not an importable backup. */
    fun exportLogTo(uri: Uri): Job = viewModelScope.launch {
        _status.value = withContext(Dispatchers.IO) {
            try {
                val events = store.snapshot()
                val text = renderEventLog(events, System.currentTimeMillis())
                resolver.openOutputStream(uri)?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
                    ?: error("Couldn't open file")
                "Wrote ${plural(events.size, "event")} to a readable log"
            } catch (e: Exception) {
                "Log export failed: ${e.message ?: "unknown error"}"
            }
        }
    }

    /**
     * Restore from [uri]: a ZIP backup, or a raw JSON file. Always a merge.
     */
    fun importFrom(uri: Uri): Job = viewModelScope.launch {
        _status.value = withContext(Dispatchers.IO) {
            try {
                // The whole file is read into memory so the first four bytes can be checked and
                // the same bytes reread as a ZIP.
                val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: error("Couldn't open file")
                // Anything without the ZIP magic is treated as raw JSON text, so a corrupt or
                // unrelated file fails inside decodeBackup and the failure is reported as the
                // restore status.
                if (isZip(bytes)) importZip(bytes) else importJson(bytes.decodeToString())
            } catch (e: Exception) {
                "Restore failed: ${e.message ?: "unknown error"}"
            }
        }
    }

    /** Import a ZIP backup: merge `backup.json` into the log, restore photos from `photos/`. */
    private suspend fun importZip(bytes: ByteArray): String {
        var json: String? = null
        var photosRestored = 0
        ZipInputStream(bytes.inputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val name = entry.name
                when {
                    // If backup.json appears more than once, the last copy wins.
                    name == BACKUP_JSON -> json = zip.readBytes().decodeToString()
                    !entry.isDirectory && name.startsWith("$PHOTO_DIR/") -> {
                        // Only the last path segment is kept, so "photos/a/b.jpg" is stored as
                        // "b.jpg". A name ending in '/' gives an empty name and is skipped.
                        val photoName = name.substringAfterLast('/')
                        if (photoName.isNotEmpty() &&
                            PhotoStore.writeFromBackup(getApplication(), photoName, zip.readBytes())
                        ) photosRestored++
                    }
                }
                // This also skips any unread data of entries that matched neither branch.
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
        // Photos are already written by the time a missing backup.json throws here, so that status
        // does not mean nothing changed.
        val (added, total) = mergeJson(json ?: error("No backup.json inside the file"))
        return restoreMessage(added, total, photosRestored)
    }

    /** Import a raw JSON backup. */
    private suspend fun importJson(text: String): String {
        val (added, total) = mergeJson(text)
        return restoreMessage(added, total, 0)
    }

    /** Decode [json] and merge it into the log; returns (newlyAdded, totalInBackup). */
    private suspend fun mergeJson(json: String): Pair<Int, Int> {
        val events = decodeBackup(json)
        // The total counts every event in the file, including ones already on the device.
        return store.merge(events) to events.size
    }

    private fun restoreMessage(added: Int, total: Int, photos: Int): String {
        val entries = when {
            // This check comes first, so an empty backup (0 of 0) reads as up to date rather than
            // "Restored 0 events".
            added == 0 -> "Already up to date — nothing new to restore"
            added == total -> "Restored ${plural(added, "event")}"
            else -> "Added ${plural(added, "new event")} ($total in file)"
        }
        return if (photos == 0) entries else "$entries + ${plural(photos, "photo")}"
    }

    private fun plural(n: Int, word: String) = if (n == 1) "1 $word" else "$n ${word}s"

    private companion object {
        const val BACKUP_JSON = "backup.json"
        const val PHOTO_DIR = "photos"

        /** ZIP local-file-header magic: "PK\x03\x04". */
        fun isZip(bytes: ByteArray): Boolean =
            bytes.size >= 4 && bytes[0].toInt() == 0x50 && bytes[1].toInt() == 0x4B &&
                bytes[2].toInt() == 0x03 && bytes[3].toInt() == 0x04
    }
}

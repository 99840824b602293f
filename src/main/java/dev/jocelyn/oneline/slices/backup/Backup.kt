package dev.jocelyn.oneline.slices.backup

import dev.jocelyn.oneline.core.EventRecord
import kotlinx.serialization.json.Json

private val backupJson = Json {
    prettyPrint = true
    ignoreUnknownKeys = true
    // Without this, app and version equal their defaults and would be left out of the file.
    encodeDefaults = true
}

/** Serializes the [records] to a backup string. */
fun encodeBackup(records: List<EventRecord>, exportedAt: Long): String {
    // Throws if any record's payload is not valid JSON, failing the whole export.
    val file = BackupFile(
        exportedAt = exportedAt,
        events = records.map { record ->
            BackupEvent(
                type = record.type,
                occurredAt = record.occurredAt,
                event = backupJson.parseToJsonElement(record.payload),
            )
        },
    )
    return backupJson.encodeToString(BackupFile.serializer(), file)
}

/**
 * Parses a backup string into [EventRecord]s.
 *
 * Throws [IllegalArgumentException] for a file that is not an Onebit backup.
 */
fun decodeBackup(text: String): List<EventRecord> {
    val file = backupJson.decodeFromString(BackupFile.serializer(), text)
    // Runs after full parsing, so malformed JSON fails first with a serialization error instead.
    require(BackupFile.recognises(file.app)) { "Not an Onebit backup" }
    // Payload is re-serialized from the tree, so its whitespace may differ from the original.
    return file.events.map { entry ->
        EventRecord(
            type = entry.type,
            payload = entry.event.toString(),
            occurredAt = entry.occurredAt,
        )
    }
}

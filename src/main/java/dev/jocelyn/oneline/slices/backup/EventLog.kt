package dev.jocelyn.oneline.slices.backup

import dev.jocelyn.oneline.core.EventRecord
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.LocalDate
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Width of a day header line once padded with '─'. A longer header is left as it is, neither
 * padded nor cut.
 */
private const val RULE = 64

private val logJson = Json { ignoreUnknownKeys = true }

/**
 * Field names that point at a photo. Their value is shown, with a note that the
 * image itself is not part of this log.
 */
private val MEDIA_FIELDS = setOf("photoUri")

/**
 * Transcribe the event log as plain text.
 *
 * Records are listed oldest first, grouped under a rule line per day, each with
 * its time, its type and its payload fields. A payload that does not parse is
 * reproduced verbatim as a `raw` field instead of being dropped.
 */
fun renderEventLog(
    records: List<EventRecord>,
    exportedAt: Long,
    zone: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
): String = buildString {
    val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", locale).withZone(zone)
    appendLine("Onebit — event log")
    appendLine("Exported ${stamp.format(Instant.ofEpochMilli(exportedAt))}")
    appendLine(
        if (records.size == 1) {
            "1 event"
        } else {
            "${records.size} events, oldest first"
        },
    )
    appendLine()
    appendLine("Every screen in the app is a fold over these lines: this is the whole journal,")
    appendLine("in the order it happened. Photos appear as a filename only — the images live in")
    appendLine("the .zip backup, which is also the file to use for restoring. This one is for")
    appendLine("reading.")

    if (records.isEmpty()) {
        appendLine()
        appendLine("Nothing recorded yet.")
        return@buildString
    }

    val time = DateTimeFormatter.ofPattern("HH:mm:ss", locale).withZone(zone)
    val day = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", locale).withZone(zone)

    // Oldest first, with a rule line whenever the day changes.
    var current: LocalDate? = null
    // sortedBy is stable, so records with the same occurredAt keep their input order.
    records.sortedBy { it.occurredAt }.forEach { record ->
        val at = Instant.ofEpochMilli(record.occurredAt)
        // Days are split in the given zone, so one record can fall under a different day in
        // another zone.
        val date = at.atZone(zone).toLocalDate()
        if (date != current) {
            current = date
            appendLine()
            appendLine("── ${day.format(at)} ".padEnd(RULE, '─'))
        }
        appendLine("${time.format(at)}  ${typeOf(record.payload, record.type)}")
        appendFields(this, fieldsOf(record.payload))
    }
}

/**
 * Each field indented, its name padded to the longest name and two spaces before
 * the value. Further lines of a multi-line value continue under the value column.
 */
private fun appendFields(out: StringBuilder, fields: List<Pair<String, String>>) {
    // No fields means nothing is written, as for an empty object or one holding only "type".
    val width = fields.maxOfOrNull { it.first.length } ?: return
    fields.forEach { (key, value) ->
        val continuation = " ".repeat(width)
        // Lines after the first start under the value column: four spaces, then width, then two
        // spaces.
        value.split("\n").forEachIndexed { line, text ->
            val cell = if (line == 0) key.padEnd(width) else continuation
            out.appendLine("    $cell  $text")
        }
    }
}

/**
 * The payload's own string `type`, falling back to [fallback] when the payload
 * cannot be parsed or carries no such string.
 */
fun typeOf(payload: String, fallback: String): String =
    (objectOf(payload)?.get("type") as? JsonPrimitive)
        ?.takeIf { it.isString }?.content ?: fallback

/**
 * Any parse failure, or JSON that is not an object such as an array or number, gives null.
 */
private fun objectOf(payload: String): JsonObject? =
    runCatching { logJson.parseToJsonElement(payload) as? JsonObject }.getOrNull()

/**
 * Fields keep the payload's key order. "type" is left out because it already heads the record
 * line.
 */
fun fieldsOf(payload: String): List<Pair<String, String>> {
    val json = objectOf(payload)
        ?: return listOf("raw" to payload)

    return json.entries
        .filter { it.key != "type" }
        .map { (key, value) ->
            key to when {
                // Checked before MEDIA_FIELDS, so a null photoUri shows "—" without the image
                // note.
                value is JsonNull -> "—"
                key in MEDIA_FIELDS -> "${render(value)}  (image not included)"
                else -> render(value)
            }
        }
}

private fun render(value: JsonElement): String =
    when {
        // Strings are quoted, with content unescaped, so a newline in one is split by
        // appendFields. Anything else is shown as JSON text on one line.
        value is JsonPrimitive && value.isString -> "\"${value.content}\""
        else -> value.toString()
    }

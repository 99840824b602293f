/*
 * Holds one backed-up event, its payload embedded as a JSON tree rather than a quoted string.
 */
package dev.jocelyn.oneline.slices.backup

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class BackupEvent(
    val type: String,
    val occurredAt: Long,
    val event: JsonElement,
)

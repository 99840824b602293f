package dev.jocelyn.oneline.slices.habits

import kotlinx.serialization.Serializable

/**
 * A note entry with its optional reference.
 */
@Serializable
data class ReadNote(
  val note: String,
  val ref: String? = null,
) {
  /**
   * The entry's identity: the ref when present, otherwise the lowercased note.
   */
  val identity: String
    get() = ref ?: note.lowercase()
}

package dev.jocelyn.oneline.slices.habits

/**
 * A note awaiting entry for a habit on a given day.
 */
data class PendingNote(
  val habitId: String,
  val habitName: String,
  val epochDay: Long,
  val lookUpNote: Boolean?,
  val isProject: Boolean,
  /** Whether the habit tracks books. */
  val tracksBooks: Boolean,
  val initialNote: String = "",
  /** The pre-filled reference; null when there is none. */
  val initialRef: String? = null,
  /** Note identities to leave out of the reference choices. */
  val excludeIdentities: Set<String> = emptySet(),
  /** Whether the tick is already done. */
  val ticked: Boolean = false,
  /** Whether an existing note is being edited. */
  val editing: Boolean = false,
)

package dev.jocelyn.oneline.slices.habits

/**
 * A book pick awaiting the user's choice among [books]; [alreadyRead] holds the identities already read.
 */
data class PendingPick(
  val habitId: String,
  val habitName: String,
  val epochDay: Long,
  val books: List<CurrentRead>,
  val alreadyRead: Set<String> = emptySet(),
  /** Whether the tick is already done. */
  val ticked: Boolean = false,
)

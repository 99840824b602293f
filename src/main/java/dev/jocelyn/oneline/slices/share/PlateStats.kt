package dev.jocelyn.oneline.slices.share

/**
 * The numbers and titles a plate is worded from.
 */
data class PlateStats(
	val plate: Plate,
	val period: String,
	val daysWritten: Int,
	val daysPossible: Int,
	/** The run of written days inside the period. */
	val streak: Int,
	val habitCount: Int,
	val timesKept: Int,
	/** Titles of the books finished in the period, in the order given. */
	val finished: List<String>,
	/** What else the day kept; used by the day plate. */
	val kept: List<String> = emptyList(),
	/** Whether this is the first line ever written. */
	val firstEver: Boolean = false,
	/** Only shown on the month plate. */
	val quilt: Quilt? = null,
)

package dev.jocelyn.oneline.slices.share

/**
 * How many habits there are, and how many times they were kept.
 */
data class PlateHabits(
	val count: Int,
	val timesKept: Int,
)

package dev.jocelyn.oneline.slices.share

/**
 * The shapes a plate can be made in.
 */
enum class PlateFormat(
	val label: String,
	val width: Int,
	val height: Int,
	/** The vertical padding. */
	val padV: Int,
) {
	/**
	 * All shapes share the 1080 width; taller shapes get more vertical padding.
	 */
	STORY(label = "9:16", width = 1080, height = 1920, padV = 250),

	POST(label = "4:5", width = 1080, height = 1350, padV = 140),

	SQUARE(label = "1:1", width = 1080, height = 1080, padV = 74),
}

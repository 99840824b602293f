package dev.jocelyn.oneline.slices.share

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/**
 * The year's finished books as tiny spines, at most forty of them.
 *
 * Each spine's height and tone come from the title itself, [spinesFor].
 */
private class PlateCardSpines(private val text: PlateText) {
	@Composable
	operator fun FlowRowScope.invoke() {
		// Titles past the fortieth get no spine at all.
		text.spines.take(40).forEach { spine -> Spine(spine) }
	}
}

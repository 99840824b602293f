/*
 * Turns a PlateStats into the wording for a day, month or year plate, kept apart from the drawing.
 * plateText sends day plates to dayText and keptLine; month and year plates share the hero and sub
 * wording, then fill only the fields their plate shows. Counts are spelled out in words, and
 * spinesFor gives each finished title a spine that does not change between calls.
 */
package dev.jocelyn.oneline.slices.share

/*
 * The plate's wording, decided apart from the drawing.
 */

private const val INLINE_TITLES = 3
/**
 * Spine heights run from SPINE_MIN to SPINE_MIN + SPINE_SPAN - 1, that is 46 to 92.
 */
private const val SPINE_MIN = 46
private const val SPINE_SPAN = 47
private const val SPINE_TONES = 3

/**
 * The finished books' spines: each one's height and tone taken from the
 * title's hash, so the same title always gets the same spine.
 */
fun spinesFor(titles: List<String>): List<SpineSpec> = titles.map { title ->
	val key = title.hashCode().toLong() and 0x7fffffffL
	// Masking the hash keeps key non-negative, so both remainders stay in range; a key of 100
	// gives height 46 + 6 = 52 and tone (100 / 47 = 2) % 3 = 2.
	SpineSpec(
		height = SPINE_MIN + (key % SPINE_SPAN).toInt(),
		tone = ((key / SPINE_SPAN) % SPINE_TONES).toInt(),
	)
}

fun plateText(stats: PlateStats): PlateText {
	if (stats.plate == Plate.DAY) return dayText(stats)
	val written = stats.daysWritten
	val days = if (written == 1) "day" else "days"
	val hero = spellOut(written) + " " + days + if (written == 1) "\nwas written" else "\nwere written"
	// A streak of zero or less drops the run wording; year plates word streak as the longest run,
	// and other plates as where the run stands.
	val sub = when {
		stats.streak <= 0 -> "and each one is kept here,\nin a book only you read."
		stats.plate == Plate.YEAR ->
			"of ${spellOut(stats.daysPossible)};\n" +
				"the longest run, ${spellOut(stats.streak)} ${if (stats.streak == 1) "day" else "days"}."
		else ->
			"of ${spellOut(stats.daysPossible)}, and the run\n" +
				"stands at ${spellOut(stats.streak)}."
	}
	val habits = if (stats.habitCount <= 0) null else {
		val noun = if (stats.habitCount == 1) "habit" else "habits"
		val times = if (stats.timesKept == 1) "once"
		else "${spellOut(stats.timesKept)} times"
		spellOutCapitalised(stats.habitCount) + " " + noun + ", kept " + times
	}
	// Finished books show as a count only on year plates, and as named titles only on month
	// plates.
	val finished = if (stats.finished.isEmpty() || stats.plate != Plate.YEAR) null
	else "${spellOutCapitalised(stats.finished.size)} finished"
	val booksInline = if (stats.finished.isEmpty() || stats.plate != Plate.MONTH) null
	else "Finished: " + inlineTitles(stats.finished)
	return PlateText(
		eyebrow = if (stats.plate == Plate.YEAR) "In the year" else "In the month of",
		period = stats.period,
		hero = hero,
		sub = sub,
		habits = habits,
		finishedLabel = finished,
		finishedInline = booksInline,
		spines = if (stats.plate == Plate.YEAR) spinesFor(stats.finished) else emptyList(),
		plate = stats.plate,
		warm = stats.plate == Plate.YEAR,
		quilt = if (stats.plate == Plate.MONTH) stats.quilt else null,
	)
}

/**
 * The day plate: one line, with what else was kept beside it.
 */
private fun dayText(stats: PlateStats): PlateText {
	val ticks = keptLine(stats.kept, stats.finished)
	val sub = when {
		stats.firstEver -> "and the book was opened."
		stats.streak > 1 -> "making ${spellOut(stats.streak)} days in a row."
		else -> "and each one is kept here,\nin a book only you read."
	}
	return PlateText(
		eyebrow = "On the day of",
		period = stats.period,
		hero = if (stats.firstEver) "the first line\nwas written" else "a line\nwas written",
		sub = sub,
		habits = ticks?.let { "Also kept" },
		finishedLabel = null,
		finishedInline = ticks,
		plate = Plate.DAY,
		warm = stats.firstEver,
	)
}

/**
 * What else the day kept: the habits ticked, then the books finished.
 * Longer days name the first three habits and count the rest.
 */
private fun keptLine(kept: List<String>, finished: List<String>): String? {
	if (kept.isEmpty() && finished.isEmpty()) return null
	// Only the first INLINE_TITLES habits are named, so five kept gives three names and then " and
	// " with spellOut(2) and " more".
	val shown = kept.take(INLINE_TITLES)
	val more = kept.size - shown.size
	val ticks = buildString {
		append(shown.joinToString(" · "))
		if (more > 0) append(" and ").append(spellOut(more)).append(" more")
	}
	// With no finished titles, ifBlank yields null; with no habits kept, ticks is blank, so read
	// stands alone.
	val read = finished.joinToString(", ").ifBlank { null }?.let { "$it, finished" }
	return when {
		read == null -> ticks
		ticks.isBlank() -> read
		else -> ticks + "\nand " + read
	}
}

private fun inlineTitles(titles: List<String>): String {
	val shown = titles.take(INLINE_TITLES)
	val more = titles.size - shown.size
	val list = if (shown.size == 1) shown[0]
	else shown.dropLast(1).joinToString(", ") + " and " + shown.last()
	// Callers pass only non-empty lists, since shown.last() needs an element; four titles give "A,
	// B, C and one more", with the count taking the place of the last title.
	if (more == 0) return list
	val count = if (more == 1) "one more" else spellOut(more) + " more"
	return shown.joinToString(", ") + " and " + count
}

package dev.jocelyn.oneline.slices.stats

import dev.jocelyn.oneline.core.DomainEvent
import dev.jocelyn.oneline.slices.habits.HabitPeriod
import dev.jocelyn.oneline.slices.habits.activeHabits
import dev.jocelyn.oneline.slices.habits.completedHabitIdsOn
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * The periods shown for a [Grain], oldest first, ending with the period that
 * holds the earlier of the anchor month's last day and [today]. A period gets
 * a header when it starts a new month (weeks) or a new year (months).
 */
fun lensPeriods(
    grain: Grain,
    anchorMonth: YearMonth,
    today: LocalDate,
    locale: Locale = Locale.getDefault(),
): List<LensPeriod> {
    // Capping at today keeps an anchor month that has not ended from producing periods after
    // today.
    val endRef = minOf(anchorMonth.atEndOfMonth(), today)
    val raw = when (grain) {
        Grain.WEEK -> {
            // Weeks run Monday to Sunday, so a Sunday endRef maps to the Monday six days earlier.
            val monday = endRef.with(DayOfWeek.MONDAY)
            (6 downTo 0).map { i ->
                val start = monday.minusWeeks(i.toLong())
                // Week labels are the start day of month, e.g. "3" for a week starting on the 3rd.
                LensPeriod(start.dayOfMonth.toString(), start, start.plusDays(6))
            }
        }
        Grain.MONTH -> (5 downTo 0).map { i ->
            val month = YearMonth.from(endRef).minusMonths(i.toLong())
            LensPeriod(
                month.month.getDisplayName(TextStyle.SHORT, locale),
                month.atDay(1),
                month.atEndOfMonth(),
            )
        }
        Grain.YEAR -> (2 downTo 0).map { i ->
            val year = endRef.year - i
            LensPeriod(year.toString(), LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31))
        }
    }
    // The first period always gets a header so the oldest column is never unlabeled.
    return raw.mapIndexed { i, period ->
        val header = when (grain) {
            Grain.WEEK ->
                if (i != 0 && period.start.month == raw[i - 1].start.month) null
                else period.start.month.getDisplayName(TextStyle.SHORT, locale).uppercase(locale)
            Grain.MONTH ->
                if (i != 0 && period.start.year == raw[i - 1].start.year) null
                else period.start.year.toString()
            Grain.YEAR -> null
        }
        period.copy(monthMark = header)
    }
}

/**
 * The lens reader: one bar per [Grain] period for each active habit. A period
 * that ended before the habit was created has `existed = false`; a habit with
 * no such period at all is left out.
 */
fun List<DomainEvent>.habitLenses(
    grain: Grain,
    anchorMonth: YearMonth,
    today: LocalDate,
    locale: Locale = Locale.getDefault(),
): List<HabitLens> {
    val periods = lensPeriods(grain, anchorMonth, today, locale)
    val habits = activeHabits()
    if (periods.isEmpty() || habits.isEmpty()) return emptyList()

    val from = periods.first().start
    // Days after today are never scanned, even when the last period runs past it.
    val to = minOf(periods.last().end, today)

    // habit id → set of epoch days it was kept on within the window
    val keptDays = HashMap<String, MutableSet<Long>>()
    var day = from
    while (!day.isAfter(to)) {
        // Epoch days allow cheap set lookups per bar below.
        for (id in completedHabitIdsOn(day)) keptDays.getOrPut(id) { HashSet() }.add(day.toEpochDay())
        day = day.plusDays(1)
    }

    return habits
        .map { habit ->
            val days = keptDays[habit.id].orEmpty()
            val isTargetedGrain = when (grain) {
                Grain.WEEK -> habit.period == HabitPeriod.WEEKLY
                Grain.MONTH -> habit.period == HabitPeriod.MONTHLY
                Grain.YEAR -> false // cadence spans weeks/months; no honest year target
            }
            val bars = periods.map { p ->
                val existed = !habit.createdOn.isAfter(p.end)
                val capped = minOf(p.end, today)
                var count = 0
                var d = p.start
                if (existed) while (!d.isAfter(capped)) {
                    if (d.toEpochDay() in days) count++
                    d = d.plusDays(1)
                }
                // the target in force at the start of the period
                val targetThen = habit.configOn(p.start).target
                LensBar(
                    count = count,
                    existed = existed,
                    met = isTargetedGrain && count >= targetThen.coerceAtLeast(1),
                    inProgress = p.end.isAfter(today),
                )
            }
            // Dropped habits are removed by filterNotNull below.
            if (bars.none { it.existed }) return@map null // created after the window

            // only finished periods that began on or after creation count toward the trend
            val judged = periods.indices.filter { i ->
                !habit.createdOn.isAfter(periods[i].start) && !bars[i].inProgress
            }
            // activity in either of the last two periods marks the habit as alive
            val alive = bars.takeLast(2).any { it.existed && it.count > 0 }
            val band = band(judged.map { bars[it].count }, alive)

            HabitLens(
                name = habit.name,
                cadence = habit.period,
                bars = bars,
                best = bars.filter { it.existed }.maxOfOrNull { it.count } ?: 0,
                band = band,
                note = note(grain, band, isTargetedGrain, habit.period, bars, periods, judged),
                byTarget = isTargetedGrain,
            )
        }
        .filterNotNull()
        // ordered by band, then by most kept overall
        .sortedWith(compareBy({ it.band.ordinal }, { -it.bars.sumOf(LensBar::count) }))
}

/**
 * Older half of the judged counts vs the recent half. With fewer than two
 * judged periods, [alive] decides between NEW and QUIET.
 */
private fun band(judged: List<Int>, alive: Boolean): TrendBand {
    if (judged.size < 2) return if (alive) TrendBand.NEW else TrendBand.QUIET
    // no recent activity and nothing in the last two judged periods
    if (!alive && judged.takeLast(2).all { it == 0 }) return TrendBand.QUIET
    // For five judged counts, half is 3: older averages the first two, recent the last three.
    val half = (judged.size + 1) / 2 // odd size: the recent half includes the middle
    val older = judged.dropLast(half).average()
    val recent = judged.takeLast(half).average()
    // Equal averages count as STRONG.
    return if (recent >= older) TrendBand.STRONG else TrendBand.SLIPPING
}

private fun note(
    grain: Grain,
    band: TrendBand,
    byTarget: Boolean,
    cadence: HabitPeriod,
    bars: List<LensBar>,
    periods: List<LensPeriod>,
    judged: List<Int>,
): String {
    val unit = when (grain) {
        Grain.WEEK -> "week"
        Grain.MONTH -> "month"
        Grain.YEAR -> "year"
    }
    if (byTarget) {
        // judged holds indices into bars and periods here, not counts.
        val kept = judged.count { bars[it].met }
        val of = judged.size
        val cadenceWord = if (cadence == HabitPeriod.WEEKLY) "weekly" else "monthly"
        // With no finished periods there is nothing to report beyond the cadence.
        return if (of == 0) cadenceWord else "$cadenceWord · met in $kept of $of ${unit}s"
    }
    // This is -1 when no existing period was ever kept.
    val last = bars.indexOfLast { it.existed && it.count > 0 }
    val total = bars.filter(LensBar::existed).sumOf(LensBar::count)
    return when {
        band == TrendBand.NEW -> "kept $total ${if (total == 1) "time" else "times"} so far"
        band == TrendBand.QUIET && last < 0 -> "not kept yet"
        band == TrendBand.QUIET -> "nothing since ${label(grain, periods[last])}"
        else -> {
            // Ties go to the earliest period, since maxByOrNull keeps the first maximum.
            val best = bars.indices.filter { bars[it].existed }.maxByOrNull { bars[it].count }
            val topCount = best?.let { bars[it].count } ?: 0
            when {
                topCount <= 0 -> "not kept yet"
                // best is non-null here because topCount is above zero.
                band == TrendBand.STRONG -> "best $unit was ${label(grain, periods[best!!])}"
                else -> "down from $topCount in ${label(grain, periods[best!!])}"
            }
        }
    }
}

private fun label(grain: Grain, p: LensPeriod): String = when (grain) {
    // Labels use English month names whatever the locale, unlike the headers built above.
    Grain.WEEK -> "the week of ${p.start.dayOfMonth} ${p.start.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)}"
    Grain.MONTH -> p.start.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
    Grain.YEAR -> p.start.year.toString()
}

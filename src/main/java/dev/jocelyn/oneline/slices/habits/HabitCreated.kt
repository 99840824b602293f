package dev.jocelyn.oneline.slices.habits

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A habit-definition event.
 */
@Serializable
@SerialName("habits.created")
data class HabitCreated(
    val habitId: String,
    val name: String,
    val createdEpochDay: Long,
    /** How often the habit comes due; daily by default. */
    val period: HabitPeriod = HabitPeriod.DAILY,
    /** The per-period target; defaults to `1`. */
    val target: Int = 1,
    /** `true` when completions prompt for a note. */
    val promptNote: Boolean = false,
    /** `true` when completions can look up past notes; `null` when not set. */
    val lookUpNote: Boolean? = null,
    /** The habit's kind; `null` when not set. */
    val kind: HabitKind? = null,
) : DomainEvent

/*
 * Domain event that gives one habit a new HabitPeriod and target, together with an
 * effectiveEpochDay.
 */
package dev.jocelyn.oneline.slices.habits

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When serialized, the "habits.reconfigured" tag below identifies this event instead of the class
 * name.
 */
@Serializable
@SerialName("habits.reconfigured")
data class HabitReconfigured(
    val habitId: String,
    val period: HabitPeriod,
    val target: Int,
    val effectiveEpochDay: Long,
) : DomainEvent

/*
 * Event recording that the app lock was turned on or off, serialized under the type name
 * lock.changed.
 */
package dev.jocelyn.oneline.slices.lock

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("lock.changed")
data class AppLockChanged(val enabled: Boolean) : DomainEvent

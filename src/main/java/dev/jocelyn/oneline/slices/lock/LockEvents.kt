/*
 * Registers the lock event for polymorphic DomainEvent serialization.
 */
package dev.jocelyn.oneline.slices.lock

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/** Serializers for this slice's events. */
val lockEventsModule = SerializersModule {
    polymorphic(DomainEvent::class) {
        // Without this registration, encoding or decoding AppLockChanged as a DomainEvent fails.
        subclass(AppLockChanged::class, AppLockChanged.serializer())
    }
}

package dev.jocelyn.oneline.slices.reminders

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/** Serializers for this slice's events. */
val reminderEventsModule = SerializersModule {
    polymorphic(DomainEvent::class) {
        subclass(ReminderEnabledChanged::class, ReminderEnabledChanged.serializer())
        subclass(ReminderTimeChanged::class, ReminderTimeChanged.serializer())
        subclass(ReminderFired::class, ReminderFired.serializer())
    }
}

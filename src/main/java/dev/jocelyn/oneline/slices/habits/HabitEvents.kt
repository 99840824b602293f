/*
 * Registers twelve habit event classes as polymorphic subclasses of DomainEvent, so a format
 * configured with this module can write and read them through the DomainEvent type, tagging each
 * by its serial name, such as habits.created for HabitCreated.
 */
package dev.jocelyn.oneline.slices.habits

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/**
 * The habits slice's [SerializersModule], registering each habit event as a [DomainEvent] subclass.
 */
val habitEventsModule = SerializersModule {
    // An event class missing here fails when encoded or decoded as a DomainEvent, since
    // polymorphic lookup only finds registered subclasses.
    polymorphic(DomainEvent::class) {
        subclass(HabitCreated::class, HabitCreated.serializer())
        subclass(HabitArchived::class, HabitArchived.serializer())
        subclass(HabitRenamed::class, HabitRenamed.serializer())
        subclass(HabitNotePromptChanged::class, HabitNotePromptChanged.serializer())
        subclass(HabitNoteLookupChanged::class, HabitNoteLookupChanged.serializer())
        subclass(HabitKindChanged::class, HabitKindChanged.serializer())
        subclass(HabitReconfigured::class, HabitReconfigured.serializer())
        subclass(HabitCompleted::class, HabitCompleted.serializer())
        subclass(HabitNotesRecorded::class, HabitNotesRecorded.serializer())
        subclass(HabitNoteFinished::class, HabitNoteFinished.serializer())
        subclass(HabitNoteSetAside::class, HabitNoteSetAside.serializer())
        subclass(HabitUncompleted::class, HabitUncompleted.serializer())
    }
}

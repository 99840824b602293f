/*
 * Registers the journal's three event classes so kotlinx.serialization can handle them as
 * DomainEvent values.
 */
package dev.jocelyn.oneline.slices.journal

import dev.jocelyn.oneline.core.DomainEvent

import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

/** The event kinds this slice records. */
val journalEventsModule = SerializersModule {
    // A subclass not listed here cannot be decoded through this module.
    polymorphic(DomainEvent::class) {
        subclass(NoteWritten::class)
        subclass(PhotoAttached::class)
        subclass(PhotoRemoved::class)
    }
}

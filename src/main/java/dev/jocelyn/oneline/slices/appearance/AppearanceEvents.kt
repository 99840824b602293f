/*
 * Registers ThemeChanged as a polymorphic DomainEvent subtype, so stored events can be encoded and
 * decoded by serial name.
 */
package dev.jocelyn.oneline.slices.appearance

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

val appearanceEventsModule = SerializersModule {
    polymorphic(DomainEvent::class) {
        subclass(ThemeChanged::class, ThemeChanged.serializer())
    }
}

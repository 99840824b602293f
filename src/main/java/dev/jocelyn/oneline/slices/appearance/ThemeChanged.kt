package dev.jocelyn.oneline.slices.appearance

import dev.jocelyn.oneline.core.DomainEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The user changed the app theme to [mode]. */
@Serializable
@SerialName("appearance.theme_changed")
data class ThemeChanged(val mode: ThemeMode) : DomainEvent

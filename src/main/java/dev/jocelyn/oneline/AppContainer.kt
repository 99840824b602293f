/*
 * Builds one shared JSON codec and the Room event database, then joins both into the EventStore
 * that the rest of the app reaches through this container. Every slice's serializers module has to
 * be included here, or events from that slice could not be written or read back.
 */
package dev.jocelyn.oneline

import android.content.Context
import androidx.room.Room
import dev.jocelyn.oneline.core.EventDatabase
import dev.jocelyn.oneline.core.EventStore
import dev.jocelyn.oneline.slices.appearance.appearanceEventsModule
import dev.jocelyn.oneline.slices.habits.habitEventsModule
import dev.jocelyn.oneline.slices.journal.journalEventsModule
import dev.jocelyn.oneline.slices.lock.lockEventsModule
import dev.jocelyn.oneline.slices.reminders.reminderEventsModule
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

// 最小的手动依赖容器。
class AppContainer(context: Context) {

    private val appJson = Json {
        // Each encoded event names its concrete type under the "type" key, and ignoreUnknownKeys
        // lets rows that carry extra fields still decode.
        classDiscriminator = "type"
        ignoreUnknownKeys = true
        // 写入时保留所有字段，包括取默认值的字段。
        encodeDefaults = true
        serializersModule = SerializersModule {
            include(journalEventsModule)
            include(habitEventsModule)
            include(reminderEventsModule)
            include(appearanceEventsModule)
            include(lockEventsModule)
        }
    }

    private val database: EventDatabase = Room.databaseBuilder(
        context.applicationContext,
        EventDatabase::class.java,
        "oneline-events.db",
    ).build()

    val eventStore: EventStore = EventStore(
        dao = database.eventDao(),
        json = appJson,
    )
}

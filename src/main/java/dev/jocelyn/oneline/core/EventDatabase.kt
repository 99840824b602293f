/*
 * Room database holding only the events table at schema version 1, with its schema exported.
 */
package dev.jocelyn.oneline.core

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [EventRecord::class],
    version = 1,
    exportSchema = true,
)
abstract class EventDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao
}

package dev.jocelyn.oneline.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.json.Json

/**
 * The single write path into the append-only event log.
 */
class EventStore(private val dao: EventDao, internal val json: Json) {

    internal val serializer = PolymorphicSerializer(DomainEvent::class)

    /** Decoded live log. Rows that fail to decode are skipped rather than crashing the read path. */
    val events: Flow<List<DomainEvent>> =
        dao.observeAll().map { records ->
            records.mapNotNull { record ->
                runCatching { json.decodeFromString(serializer, record.payload) }.getOrNull()
            }
        }

    /** Raw, undecoded rows. */
    val records: Flow<List<EventRecord>> = dao.observeAll()

    suspend fun append(event: DomainEvent) {
        // Encoding happens first, so an event the serializer can't handle throws before any row is
        // written.
        val payload = json.encodeToString(serializer, event)
        // occurredAt is the append time, and merge treats payload plus occurredAt as an event's
        // identity.
        dao.insert(
            EventRecord(
                type = serialNameOf(event),
                payload = payload,
                occurredAt = System.currentTimeMillis(),
            )
        )
    }

    /** Serial name registered for the event's concrete type, or "Unknown" if none is registered. */
    private fun serialNameOf(event: DomainEvent): String =
        json.serializersModule.getPolymorphic(serializer.baseClass, event)?.descriptor?.serialName
            ?: "Unknown"

    /** Undecoded snapshot of the whole log. */
    suspend fun snapshot(): List<EventRecord> = dao.getAllOnce()

    /**
     * Append-only union import: insert any row whose payload+occurredAt we don't already hold,
     * keyed by a fresh local id so nothing is ever rewritten or deleted. Returns how many were new.
     */
    suspend fun merge(incoming: List<EventRecord>): Int {
        // Local ids differ between stores, so identity is the payload and timestamp pair rather
        // than the id.
        val existing = dao.getAllOnce().mapTo(HashSet()) { it.payload to it.occurredAt }
        // Sorting by occurredAt makes the imported rows go in in time order.
        val fresh = incoming
            .filter { (it.payload to it.occurredAt) !in existing }
            .sortedBy { it.occurredAt }
            .map { it.copy(seq = 0) } // reset ids so new ones are assigned on insert
        if (fresh.isNotEmpty()) dao.insertAll(fresh)
        return fresh.size
    }
}

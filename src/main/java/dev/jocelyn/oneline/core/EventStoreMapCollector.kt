package dev.jocelyn.oneline.core

import kotlinx.coroutines.flow.FlowCollector

/** Decodes each emitted batch of [EventRecord]s into [DomainEvent]s with the store's json/serializer. */
class EventStoreMapCollector<T>(
    private val collector: FlowCollector<List<DomainEvent>>,
    private val store: EventStore,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // The whole batch is decoded before anything is emitted, so one bad payload throws and
        // none reach the collector.
        val events =
            (value as List<EventRecord>).map {
                store.json.decodeFromString(store.serializer, it.payload)
            }
        collector.emit(events)
    }
}

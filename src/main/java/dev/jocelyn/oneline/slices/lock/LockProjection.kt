package dev.jocelyn.oneline.slices.lock

import dev.jocelyn.oneline.core.DomainEvent

/** Whether the app lock is enabled; latest [AppLockChanged] wins, off by default. */
fun List<DomainEvent>.appLockEnabled(): Boolean =
    fold(false) { enabled, e -> if (e is AppLockChanged) e.enabled else enabled }

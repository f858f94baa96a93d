// Stand-in for the host's event field with its value.
package com.intellij.internal.statistic.eventLog.events

data class EventPair<T>(val field: EventField<T>, val data: T)

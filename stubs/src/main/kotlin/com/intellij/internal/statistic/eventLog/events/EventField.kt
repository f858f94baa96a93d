// Stand-in for the host's event field: a named value of an event.
package com.intellij.internal.statistic.eventLog.events

abstract class EventField<T>(val name: String) {
  infix fun with(data: T): EventPair<T> = EventPair(this, data)
}

// Stand-in for the host's event with one field: logging adds it to its group's list.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project

class EventId1<T>(private val group: EventLogGroup, val eventId: String, private val field1: EventField<T>) {
  fun log(value1: T) = log(null, value1)
  fun log(project: Project?, value1: T) {
    group.logged.add(eventId to listOf(field1.with(value1)))
  }
}

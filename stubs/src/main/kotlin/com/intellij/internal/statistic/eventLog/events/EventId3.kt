// Stand-in for the host's event with three fields: logging adds it to its group's list.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project

class EventId3<T1, T2, T3>(private val group: EventLogGroup, val eventId: String, private val field1: EventField<T1>,
                           private val field2: EventField<T2>, private val field3: EventField<T3>) {
  fun log(value1: T1, value2: T2, value3: T3) = log(null, value1, value2, value3)
  fun log(project: Project?, value1: T1, value2: T2, value3: T3) {
    group.logged.add(eventId to listOf(field1.with(value1), field2.with(value2), field3.with(value3)))
  }
}

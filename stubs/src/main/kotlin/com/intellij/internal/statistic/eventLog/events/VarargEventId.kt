// Stand-in for the host's event with any of its registered fields: logging adds it to its group's list.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project

class VarargEventId(private val group: EventLogGroup, val eventId: String) {
  fun log(vararg pairs: EventPair<*>) = log(null, *pairs)
  fun log(project: Project?, vararg pairs: EventPair<*>) {
    group.logged.add(eventId to pairs.toList())
  }
  fun log(pairs: List<EventPair<*>>) = log(null, *pairs.toTypedArray())
}

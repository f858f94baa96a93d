// Stand-in for the host's event without fields: logging adds it to its group's list.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project

class EventId(private val group: EventLogGroup, val eventId: String) {
  @JvmOverloads fun log(project: Project? = null) {
    group.logged.add(eventId to emptyList())
  }
}

// Stand-in for the host's usage-statistics event group: registers events; logged events are kept in a list.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.*

class EventLogGroup(val id: String, val version: Int, val recorder: String = "FUS", val description: String? = null) {
  // Events are only kept in this list, which the host's group does not have; the host hands them
  // to its statistics recorder.
  val logged: MutableList<Pair<String, List<EventPair<*>>>> = java.util.Collections.synchronizedList(mutableListOf())

  fun registerEvent(eventId: String, description: String? = null): EventId = EventId(this, eventId)
  fun <T1> registerEvent(eventId: String, f1: EventField<T1>, description: String? = null): EventId1<T1> = EventId1(this, eventId, f1)
  fun <T1, T2> registerEvent(eventId: String, f1: EventField<T1>, f2: EventField<T2>, description: String? = null): EventId2<T1, T2> =
    EventId2(this, eventId, f1, f2)
  fun <T1, T2, T3> registerEvent(eventId: String, f1: EventField<T1>, f2: EventField<T2>, f3: EventField<T3>, description: String? = null): EventId3<T1, T2, T3> =
    EventId3(this, eventId, f1, f2, f3)
  fun registerVarargEvent(eventId: String, vararg fields: EventField<*>): VarargEventId = VarargEventId(this, eventId)
  fun registerVarargEvent(eventId: String, description: String?, vararg fields: EventField<*>): VarargEventId = VarargEventId(this, eventId)
}

// Stand-in for the host's context of a validated event value.
package com.intellij.internal.statistic.eventLog.validator.rules

class EventContext(val eventId: String, val eventData: Map<String, Any?>)

// Stand-in for the host's field of a plain value.
package com.intellij.internal.statistic.eventLog.events

open class PrimitiveEventField<T>(name: String) : EventField<T>(name)

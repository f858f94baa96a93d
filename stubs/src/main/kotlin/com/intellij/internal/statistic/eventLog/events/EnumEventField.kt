// Stand-in for the host's field of an enum value.
package com.intellij.internal.statistic.eventLog.events

class EnumEventField<T : Enum<*>>(name: String, val enumClass: Class<T>) : PrimitiveEventField<T>(name)

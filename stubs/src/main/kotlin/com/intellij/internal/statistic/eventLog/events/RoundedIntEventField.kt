// Stand-in for the host's RoundedIntEventField.
package com.intellij.internal.statistic.eventLog.events

class RoundedIntEventField(name: String) : PrimitiveEventField<Int>(name)

// Stand-in for the host's RoundedLongEventField.
package com.intellij.internal.statistic.eventLog.events

class RoundedLongEventField(name: String) : PrimitiveEventField<Long>(name)

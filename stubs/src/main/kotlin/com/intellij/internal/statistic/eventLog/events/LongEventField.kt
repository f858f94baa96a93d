// Stand-in for the host's LongEventField.
package com.intellij.internal.statistic.eventLog.events

class LongEventField(name: String) : PrimitiveEventField<Long>(name)

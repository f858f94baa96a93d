// Stand-in for the host's IntEventField.
package com.intellij.internal.statistic.eventLog.events

class IntEventField(name: String) : PrimitiveEventField<Int>(name)

// Stand-in for the host's StringEventField.
package com.intellij.internal.statistic.eventLog.events

class StringEventField(name: String) : PrimitiveEventField<String?>(name)

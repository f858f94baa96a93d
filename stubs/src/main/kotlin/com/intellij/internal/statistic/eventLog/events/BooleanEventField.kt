// Stand-in for the host's BooleanEventField.
package com.intellij.internal.statistic.eventLog.events

class BooleanEventField(name: String) : PrimitiveEventField<Boolean>(name)

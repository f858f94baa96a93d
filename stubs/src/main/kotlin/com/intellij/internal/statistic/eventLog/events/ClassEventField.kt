// Stand-in for the host's ClassEventField.
package com.intellij.internal.statistic.eventLog.events

class ClassEventField(name: String) : PrimitiveEventField<Class<*>?>(name)

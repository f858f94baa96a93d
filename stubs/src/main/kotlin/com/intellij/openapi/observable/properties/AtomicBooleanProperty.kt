// Stand-in for the host's observable boolean: a value with change listeners.
package com.intellij.openapi.observable.properties

class AtomicBooleanProperty(initial: Boolean) : AtomicProperty<Boolean>(initial)

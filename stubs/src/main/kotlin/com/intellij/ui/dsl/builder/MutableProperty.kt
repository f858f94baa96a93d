// Stand-in for the host's UI DSL mutable property: a getter and a setter a binding reads and writes.
package com.intellij.ui.dsl.builder

interface MutableProperty<T> {
  fun get(): T
  fun set(value: T)
}

fun <T> MutableProperty(getter: () -> T, setter: (value: T) -> Unit): MutableProperty<T> = object : MutableProperty<T> {
  override fun get(): T = getter()
  override fun set(value: T) = setter(value)
}

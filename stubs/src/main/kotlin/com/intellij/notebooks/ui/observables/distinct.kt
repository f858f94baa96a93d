// Stand-in for the host's distinct view of an observable property: setting a value equal to the current one changes nothing and tells no listener.
package com.intellij.notebooks.ui.observables

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableMutableProperty

fun <T> ObservableMutableProperty<T>.distinct(): ObservableMutableProperty<T> {
  val source = this
  return object : ObservableMutableProperty<T> {
    override fun get(): T = source.get()
    override fun set(value: T) { if (value != source.get()) source.set(value) }
    override fun afterChange(parentDisposable: Disposable?, listener: (T) -> Unit) = source.afterChange(parentDisposable, listener)
  }
}

// Stand-in for the host's atomic property: a thread-safe value that tells its listeners of each change.
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

open class AtomicProperty<T>(initial: T) : ObservableMutableProperty<T> {
  private val value = AtomicReference(initial)
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  override fun get(): T = value.get()

  override fun set(value: T) {
    this.value.set(value)
    listeners.forEach { it(value) }
  }

  override fun afterChange(parentDisposable: Disposable?, listener: (T) -> Unit) {
    listeners.add(listener)
    if (parentDisposable != null) Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
  }
}

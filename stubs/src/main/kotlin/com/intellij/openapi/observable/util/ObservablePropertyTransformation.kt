// Stand-in for the host's observable property transformations: read-only views that follow their source.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableProperty

fun <T, R> ObservableProperty<T>.transform(transform: (T) -> R): ObservableProperty<R> {
  val source = this
  return object : ObservableProperty<R> {
    override fun get(): R = transform(source.get())
    override fun afterChange(parentDisposable: Disposable?, listener: (R) -> Unit) =
      source.afterChange(parentDisposable) { listener(transform(it)) }
  }
}

/** True while the property holds [value]. */
fun <T> ObservableProperty<T>.equalsTo(value: T): ObservableProperty<Boolean> = transform { it == value }

operator fun ObservableProperty<Boolean>.not(): ObservableProperty<Boolean> = transform { !it }

/** True while either property is true; follows both. */
infix fun ObservableProperty<Boolean>.or(other: ObservableProperty<Boolean>): ObservableProperty<Boolean> {
  val source = this
  return object : ObservableProperty<Boolean> {
    override fun get(): Boolean = source.get() || other.get()
    override fun afterChange(parentDisposable: Disposable?, listener: (Boolean) -> Unit) {
      source.afterChange(parentDisposable) { listener(get()) }
      other.afterChange(parentDisposable) { listener(get()) }
    }
  }
}

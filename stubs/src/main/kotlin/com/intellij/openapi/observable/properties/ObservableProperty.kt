// Stand-in for the host's observable property: a value whose changes can be listened to.
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable

interface ObservableProperty<T> {
  fun get(): T
  fun afterChange(parentDisposable: Disposable?, listener: (T) -> Unit)
  fun afterChange(listener: (T) -> Unit) = afterChange(null, listener)
}

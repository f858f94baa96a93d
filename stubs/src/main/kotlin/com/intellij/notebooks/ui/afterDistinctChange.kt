// Stand-in for the host's listener of an observable property that fires only when the value differs from the last one seen.
package com.intellij.notebooks.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableProperty

fun <T> ObservableProperty<T>.afterDistinctChange(parentDisposable: Disposable, listener: (T) -> Unit) {
  var last = get()
  afterChange(parentDisposable) { value ->
    if (value != last) {
      last = value
      listener(value)
    }
  }
}

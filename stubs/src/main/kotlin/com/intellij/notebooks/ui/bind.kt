// Stand-in for the host's binding of an observable property: the listener gets the current value now and each later one.
package com.intellij.notebooks.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableProperty

fun <T> ObservableProperty<T>.bind(parentDisposable: Disposable, listener: (T) -> Unit) {
  listener(get())
  afterChange(parentDisposable, listener)
}

// Stand-in for the host's observable property helpers: whenPropertyChanged and friends.
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable

fun <T> ObservableProperty<T>.whenPropertyChanged(parentDisposable: Disposable? = null, listener: (T) -> Unit) =
  afterChange(parentDisposable, listener)

// Stand-in for the host's disposal listener helper: runs a listener when a disposable is disposed.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

fun Disposable.whenDisposed(listener: () -> Unit) = Disposer.register(this, Disposable { listener() })

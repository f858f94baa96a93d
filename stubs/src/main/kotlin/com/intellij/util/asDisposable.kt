// Stand-in for the host's bridge from a coroutine scope to a disposable: disposed when the scope's job completes.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

fun CoroutineScope.asDisposable(): Disposable {
  val disposable = Disposer.newDisposable()
  coroutineContext[Job]?.invokeOnCompletion { Disposer.dispose(disposable) }
  return disposable
}

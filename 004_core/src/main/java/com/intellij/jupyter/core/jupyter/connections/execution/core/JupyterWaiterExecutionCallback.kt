/*
 * Callback holding a deferred result: completing the deferred disposes the callback, and disposing
 * it first cancels a still-active deferred, so either event ends both.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CompletableDeferred

abstract class JupyterWaiterExecutionCallback<T> : JupyterExecutionCallbackAdapter() {
  private val deferred = CompletableDeferred<T>().also {
    it.invokeOnCompletion { Disposer.dispose(this as Disposable) }
  }

  fun getDeferred() = deferred

  override fun dispose() {
    if (deferred.isActive) {
      deferred.cancel()
    }
  }
}

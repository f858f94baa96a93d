/*
 * Keeps a notebook's cached file model pinned while the execution flag is true, using one child
 * disposable per true period.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.core.impl.file.singleFile.JupyterFileModelCache
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.util.Disposer

class JupyterExecutionNotebookModelKeeper(isExecutingOrPending: AtomicBooleanProperty, file: BackedNotebookVirtualFile) :
  Disposable.Default {
  private var disposable: Disposable? = null

  init {
    // Keeps the notebook model cached for as long as execution is running or pending
    var prevValue: Boolean = false
    // Repeated values are skipped, so two true values in a row create one disposable. Because
    // prevValue starts false, a false value only arrives after a true one, so disposable is
    // non-null at dispose time.
    isExecutingOrPending.afterChange(this) { value ->
      if (value == prevValue) return@afterChange
      prevValue = value

      if (value) {
        disposable = Disposer.newDisposable {}
        // The child is parented to the keeper, so disposing the keeper releases the pin even
        // during execution.
        Disposer.register(this, disposable!!)
        JupyterFileModelCache.registryForDisposable(file, disposable!!)
      }
      else {
        Disposer.dispose(disposable ?: error("Cannot dispose null disposable"))
        disposable = null
      }
    }
  }
}

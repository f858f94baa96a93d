/*
 * Ties a short-lived child disposable to the notebook file for each period in which the watched
 * flag is true. That disposable is disposed when the flag turns false or when the keeper itself is
 * disposed.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.util.Disposer

/**
 * Keeps a disposable registered on the notebook file while there are pending or executing cells.
 */
class JupyterExecutionNotebookModelKeeper(isExecutingOrPending: AtomicBooleanProperty, file: BackedNotebookVirtualFile) : Disposable {
  private var disposable: Disposable? = null

  init {
    var prevValue = false
    isExecutingOrPending.afterChange(parentDisposable = this) {
      // Skips repeated notifications of the same value, so a true-to-true update never creates a
      // second disposable.
      if (it == prevValue) return@afterChange
      prevValue = it

      if (it) {
        val disposable = Disposer.newDisposable()
        // Parented to the keeper so it cannot outlive it.
        Disposer.register(this, disposable)
        this.disposable = disposable
        file.registryDispose(disposable)
      }
      else {
        val disposable = this.disposable ?: return@afterChange
        Disposer.dispose(disposable)
        this.disposable = null
      }
    }
  }

  override fun dispose() {
    disposable?.let {
      Disposer.dispose(it)
      disposable = null
    }
  }
}

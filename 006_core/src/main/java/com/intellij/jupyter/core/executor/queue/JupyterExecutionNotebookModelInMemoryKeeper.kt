package com.intellij.jupyter.core.executor.queue

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.ui.afterDistinctChange
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData

/**
 * While the queue is executing or has queued tasks, keeps a disposable registered on the notebook file;
 * disposes it as soon as the queue becomes idle.
 */
class JupyterExecutionNotebookModelInMemoryKeeper(executor: JupyterFileExecutionQueue) : Disposable.Default {

  companion object {
    private val DISPOSE_KEY = Key<Disposable>("DISPOSE_EXECUTION_KEY")
  }

  init {
    val notebookFile = executor.file
    val file = notebookFile.file
    // Fires only when the executing-or-queued state actually flips, so each true is followed by a
    // false before the next true.
    executor.isExecutedOrQueued.afterDistinctChange(executor) { isExecuting ->
      if (isExecuting) {
        val newDisposable = Disposer.newDisposable().also {
          // The disposable is stored on the file so the idle branch can find and dispose the same
          // instance.
          file.putUserData(DISPOSE_KEY, it)
        }
        // Registering under the executor also disposes it if the queue goes away while still busy.
        Disposer.register(executor, newDisposable)
        notebookFile.registryDispose(newDisposable)
      }
      else {
        // Nothing stored means no busy period was recorded for this file, so there is nothing to
        // dispose.
        val disposable = file.removeUserData(DISPOSE_KEY) ?: return@afterDistinctChange
        Disposer.dispose(disposable)
      }
    }
  }
}

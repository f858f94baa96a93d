/*
 * Extension functions on JupyterNotebook that fire events through the dispatchers in its listeners
 * holder. Tag, output, execution-info and execution events go straight to a multicaster on the
 * calling thread. A whole-notebook change is instead delivered on the UI thread, later if called
 * from another thread. Each change listener is called separately, and any failure is logged with a
 * trace of where the event was scheduled.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.ui.UIUtil

// These methods must be just forwarding calls and nothing else

fun JupyterNotebook.tagsUpdated(cellPointer: NotebookIntervalPointer) {
  listeners.tagsListeners.multicaster.tagsUpdated(cellPointer)
}

fun JupyterNotebook.outputUpdated(cellPointer: NotebookIntervalPointer) {
  listeners.outputListeners.multicaster.outputUpdated(this, cellPointer)
}

fun JupyterNotebook.executionInfoUpdated(cellPointer: NotebookIntervalPointer) {
  listeners.outputListeners.multicaster.executionInfoUpdated(this, cellPointer)
}

fun JupyterNotebook.allOutputsUpdated() {
  listeners.outputListeners.multicaster.allOutputsUpdated(this)
}

fun JupyterNotebook.cellExecuted(cellPointer: NotebookIntervalPointer) {
  listeners.cellExecutionListeners.multicaster.cellExecuted(this, cellPointer)
}

fun JupyterNotebook.notifyNotebookChanged() {
  notify(this, NotebookChanged(this))
}

private fun notify(notebook: JupyterNotebook, event: JupyterEvent) {
  // Created on the caller's thread so its stack trace records where the event came from, even
  // though delivery may happen later.
  val insideUI = Throwable("The event was scheduled there")
  UIUtil.invokeLaterIfNeeded {
    for (listener in notebook.listeners.changeListeners.listeners) {
      notify(notebook, listener, event, insideUI)
    }
  }
}

private fun notify(notebook: JupyterNotebook, listener: JupyterChangeListener, event: JupyterEvent, insideUI: Throwable) {
  // Catching per listener lets the remaining listeners still receive the event when one throws.
  try {
    listener.onEvent(event)
  }
  catch (err: Throwable) {
    // Attaching the scheduling trace as suppressed keeps both stacks in one logged error.
    err.addSuppressed(insideUI)
    Logger.getInstance(JupyterNotebook::class.java).error("Failed to handle $event", err)
  }
}

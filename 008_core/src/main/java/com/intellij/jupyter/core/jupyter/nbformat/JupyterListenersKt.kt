/*
 * Sends notebook events to the listeners in the notebook's listener set. Change events go through
 * the private notify pair, which catches and logs any listener failure. Output and execution
 * notices go straight through the dispatcher multicasters.
 */
@file:JvmName("JupyterListenersKt")

package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.jupyter.core.jupyter.actions.CellRunMode
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger

// Delivers the event directly on the EDT, otherwise schedules delivery to each listener on the EDT
private fun notify(notebook: JupyterNotebook, jupyterEvent: JupyterEvent) {
  val isEDT = ApplicationManager.getApplication().isDispatchThread
  // Created on the sending thread, so an error logged later on the EDT still shows where the event
  // was scheduled.
  val causedBy = Throwable("The event was scheduled there")
  for (listener in notebook.listeners.changeListeners.listeners) {
    if (isEDT) {
      notify(notebook, listener, jupyterEvent, causedBy)
    }
    else {
      // Off the EDT, each listener is queued as a separate task.
      ApplicationManager.getApplication().invokeLater {
        notify(notebook, listener, jupyterEvent, causedBy)
      }
    }
  }
}

private fun notify(notebook: JupyterNotebook, listener: JupyterChangeListener, jupyterEvent: JupyterEvent, causedBy: Throwable) {
  try {
    listener.onEvent(jupyterEvent)
  }
  catch (err: Throwable) {
    // Attaches the scheduling trace to the listener's exception, so the logged error carries both
    // stacks.
    err.addSuppressed(causedBy)
    val logger = Logger.getInstance(JupyterNotebook::class.java)
    logger.error("Failed to handle $jupyterEvent", err)
  }
}

fun JupyterNotebook.notifyNotebookChanged() {
  notify(this, NotebookChanged(this))
}

fun JupyterNotebook.outputUpdated(cellPointer: NotebookIntervalPointer) {
  listeners.outputListeners.multicaster.outputUpdated(this, cellPointer)
}

fun JupyterNotebook.allOutputsUpdated() {
  listeners.outputListeners.multicaster.allOutputsUpdated(this)
}

fun JupyterNotebook.cellExecuted(cellPointer: NotebookIntervalPointer, cellRunMode: CellRunMode) {
  listeners.cellExecutionListeners.multicaster.cellExecuted(this, cellPointer, cellRunMode)
}

/*
 * Extension functions that fire notebook events through the notebook's JupyterListeners. Tag,
 * output and execution events reach their listeners at once, on the caller's thread, through each
 * multicaster. A notebook change is instead deferred to the EDT and delivered to one listener at a
 * time.
 */
@file:JvmName("JupyterListenersKt")

package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.ui.UIUtil

fun JupyterNotebook.tagsUpdated(cellPointer: NotebookIntervalPointer) {
  listeners.tagsListeners.multicaster.tagsUpdated(cellPointer)
}

fun JupyterNotebook.outputUpdated(cellPointer: NotebookIntervalPointer) {
  listeners.outputListeners.multicaster.outputUpdated(this, cellPointer)
}

fun JupyterNotebook.allOutputsUpdated() {
  listeners.outputListeners.multicaster.allOutputsUpdated(this)
}

fun JupyterNotebook.cellExecuted(cellPointer: NotebookIntervalPointer) {
  listeners.cellExecutionListeners.multicaster.cellExecuted(this, cellPointer)
}

fun JupyterNotebook.notifyNotebookChanged() {
  notify(NotebookChanged(this))
}

private fun JupyterNotebook.notify(jupyterEvent: JupyterEvent) {
  // Listeners run later on EDT; keep the stack of the place where the event was scheduled.
  val causedBy = Throwable("The event was scheduled there")
  // On the EDT this runs at once; the listener list is read when the block runs, not when it was
  // scheduled.
  UIUtil.invokeLaterIfNeeded {
    listeners.changeListeners.listeners.forEach { listener ->
      notify(listener, jupyterEvent, causedBy)
    }
  }
}

private fun JupyterNotebook.notify(listener: JupyterChangeListener, jupyterEvent: JupyterEvent, causedBy: Throwable) {
  // Catching per listener keeps one failure from skipping the rest, and the scheduling stack is
  // attached as a suppressed exception.
  try {
    listener.onEvent(jupyterEvent)
  }
  catch (err: Throwable) {
    err.addSuppressed(causedBy)
    thisLogger().error("Failed to handle $jupyterEvent", err)
  }
}

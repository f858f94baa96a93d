/*
 * Groups one event dispatcher for each kind of listener a notebook exposes: change, cell count,
 * output and cell execution. Building a set also subscribes it to the feature-collector manager
 * for outputs.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.jupyter.core.fus.JupyterFeatureCollectorManager
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.util.EventDispatcher

class JupyterListeners internal constructor() {
  val changeListeners = EventDispatcher.create(JupyterChangeListener::class.java)
  val cellCountListeners = EventDispatcher.create(JupyterCellCountListener::class.java)
  val outputListeners = EventDispatcher.create(JupyterOutputListener::class.java)
  val cellExecutionListeners = EventDispatcher.create(CellExecutionListener::class.java)

  init {
    JupyterFeatureCollectorManager.getInstance().subscribeCollectOutputs(this)
  }
}

/*
 * Groups one EventDispatcher per kind of notebook event, so code fires a kind through that field's
 * multicaster and subscribers register on the matching field. Each instance also registers itself
 * with the feature collector manager while it is being built.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.jupyter.core.fus.JupyterFeatureCollectorManager
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.nbformat.tags.JupyterTagsEventListener
import com.intellij.util.EventDispatcher

class JupyterListeners {
  val changeListeners: EventDispatcher<JupyterChangeListener> = EventDispatcher.create(JupyterChangeListener::class.java)
  val cellCountListeners: EventDispatcher<JupyterCellCountListener> = EventDispatcher.create(JupyterCellCountListener::class.java)
  val outputListeners: EventDispatcher<JupyterOutputListener> = EventDispatcher.create(JupyterOutputListener::class.java)
  val cellExecutionListeners: EventDispatcher<CellExecutionListener> = EventDispatcher.create(CellExecutionListener::class.java)
  val tagsListeners: EventDispatcher<JupyterTagsEventListener> = EventDispatcher.create(JupyterTagsEventListener::class.java)

  init {
    // This runs in the constructor, so the registration happens before any caller can add
    // listeners.
    JupyterFeatureCollectorManager.getInstance().subscribeCollectOutputs(this)
  }
}

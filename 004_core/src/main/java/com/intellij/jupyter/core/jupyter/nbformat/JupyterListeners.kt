/*
 * Holds one event dispatcher for each kind of notebook event: content changes, cell count,
 * outputs, cell execution and tags. Callers register listeners on a dispatcher and fire events
 * through its multicaster.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.nbformat.tags.JupyterTagsEventListener
import com.intellij.util.EventDispatcher

class JupyterListeners {
  /**
   * The change notifier in this package walks this dispatcher's listener list itself instead of
   * using the multicaster.
   */
  val changeListeners: EventDispatcher<JupyterChangeListener> = EventDispatcher.create(JupyterChangeListener::class.java)
  val cellCountListeners: EventDispatcher<JupyterCellCountListener> = EventDispatcher.create(JupyterCellCountListener::class.java)
  val outputListeners: EventDispatcher<JupyterOutputListener> = EventDispatcher.create(JupyterOutputListener::class.java)
  val cellExecutionListeners: EventDispatcher<CellExecutionListener> = EventDispatcher.create(CellExecutionListener::class.java)
  val tagsListeners: EventDispatcher<JupyterTagsEventListener> = EventDispatcher.create(JupyterTagsEventListener::class.java)
}

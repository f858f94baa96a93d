/*
 * Callback that receives the interval pointer of a cell whose tags have changed.
 */
package com.intellij.jupyter.core.jupyter.nbformat.tags

import com.intellij.notebooks.visualization.NotebookIntervalPointer
import java.util.EventListener

interface JupyterTagsEventListener : EventListener {
  fun tagsUpdated(intervalPointer: NotebookIntervalPointer)
}

/*
 * A listener that is told when the tags at a notebook interval change. The default method does
 * nothing.
 */
package com.intellij.jupyter.core.jupyter.nbformat.tags

import com.intellij.notebooks.visualization.NotebookIntervalPointer

import java.util.EventListener

interface JupyterTagsEventListener : EventListener {
  fun tagsUpdated(intervalPointer: NotebookIntervalPointer) {}
}

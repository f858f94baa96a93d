/*
 * Forwards editor content resizes to the manager, skipping events where the visible size is
 * unchanged since the last one.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

class NotebookOffScreenManagerComponentListenerClosure(private val manager: NotebookOffScreenManager) : ComponentAdapter() {
  override fun componentResized(e: ComponentEvent) {
    val visibleRect = manager.editor.contentComponent.visibleRect
    val newSize = visibleRect.size
    if (manager.lastEditorContentSize == newSize) return
    manager.lastEditorContentSize = newSize
    // Width excludes the vertical scroll bar, e.g. 800 visible minus a 15-pixel bar gives 785.
    manager.onSizeChanged(newSize.width - (manager.editor.scrollPane.verticalScrollBar?.width ?: 0), newSize.height)
  }
}

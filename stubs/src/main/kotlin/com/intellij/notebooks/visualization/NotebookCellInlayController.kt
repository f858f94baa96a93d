// Stand-in for the host's controller of the inlays around one notebook cell, made by a factory for each cell.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.visualization.ui.EditorCellView
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl

interface NotebookCellInlayController {
  val factory: Factory

  /** The inlay this controller shows, where it has one of its own. */
  val inlay: com.intellij.openapi.editor.Inlay<*>? get() = null

  /** Shows or hides the frame around the cell's part that this controller draws. */
  fun updateFrameVisibility(isVisible: Boolean, interval: NotebookCellLines.Interval, color: com.intellij.ui.JBColor) {}

  /** Adds the cell's gutter marks; controllers without any leave it empty. */
  fun createGutterRendererLineMarker(editor: EditorEx, interval: NotebookCellLines.Interval, cellView: EditorCellView) {}

  interface Factory {
    /** Takes the intervals it handles from [intervalIterator]; an existing controller from [currentControllers] may be handed back. */
    fun compute(editor: EditorImpl,
                currentControllers: Collection<NotebookCellInlayController>,
                intervalIterator: ListIterator<NotebookCellLines.Interval>): NotebookCellInlayController?
  }
}

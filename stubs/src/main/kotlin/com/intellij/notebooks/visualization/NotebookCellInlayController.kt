// Stand-in for the host's controller of the inlays around one notebook cell, made by a factory for each cell.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.visualization.ui.EditorCellView
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl

interface NotebookCellInlayController {
  val factory: Factory

  /** Adds the cell's gutter marks; controllers without any leave it empty. */
  fun createGutterRendererLineMarker(editor: EditorEx, interval: NotebookCellLines.Interval, cellView: EditorCellView) {}

  interface Factory {
    /** Takes the intervals it handles from [intervalIterator]; an existing controller from [currentControllers] may be handed back. */
    fun compute(editor: EditorImpl,
                currentControllers: Collection<NotebookCellInlayController>,
                intervalIterator: ListIterator<NotebookCellLines.Interval>): NotebookCellInlayController?
  }
}

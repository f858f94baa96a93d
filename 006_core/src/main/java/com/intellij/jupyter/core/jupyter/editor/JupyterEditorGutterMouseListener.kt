/*
 * Tracks which gutter line the mouse is over in Jupyter editors, storing it with the notebook
 * hover-line setter. Moves compute a line or null, exiting clears it, and both go through
 * setNewState, which repaints the gutter only when the stored value changes.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.notebooks.ui.editor.getNotebookGutterHoverLine
import com.intellij.notebooks.ui.editor.setNotebookGutterHoverLine
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.editor.ex.EditorEx
import java.awt.Point

class JupyterEditorGutterMouseListener : EditorMouseListener, EditorMouseMotionListener {

  override fun mouseMoved(event: EditorMouseEvent) {
    if (!event.editor.isJupyterInitialized) return
    // A line is stored only inside the line-markers area and within the x range below; anywhere
    // else the value becomes null, clearing the hover.
    val newValue = event.area.takeIf { it == EditorMouseEventArea.LINE_MARKERS_AREA }
      ?.takeIf { event.editor.isInInterestingArea(event.mouseEvent.point) }
      ?.let { event.logicalPosition.line }
    setNewState(event.editor, newValue)
  }

  override fun mouseExited(event: EditorMouseEvent) {
    setNewState(event.editor, null)
  }

  private fun setNewState(editor: Editor, newGutterHoveredLine: Int?) {
    // Comparing first avoids a gutter repaint on every move within the same line.
    if (editor.getNotebookGutterHoverLine() != newGutterHoveredLine) {
      editor.setNotebookGutterHoverLine(newGutterHoveredLine)
      (editor as EditorEx).gutterComponentEx.repaint()
    }
  }

  private fun Editor.isInInterestingArea(p: Point): Boolean {
    val gutter = (this as EditorEx).gutterComponentEx
    // For example, offset 40, gutter x 0 and width 60 accept x from 40 through 59.
    return gutter.lineMarkerFreePaintersAreaOffset <= p.x && p.x < gutter.x + gutter.width
  }

}

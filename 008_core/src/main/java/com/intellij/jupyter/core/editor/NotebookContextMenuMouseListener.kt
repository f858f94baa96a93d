/*
 * Shows the editor's context menu when a right-button press or release lands on a notebook cell
 * that is currently selected. Both press and release go through one filter: already consumed
 * events, other buttons and lines past the end of the document are dropped, and then the clicked
 * cell must be among the selected cells. The popup handler asks the editor for its menu group id
 * on each event, and showing the popup consumes the event.
 */
package com.intellij.jupyter.core.editor

import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.getCell
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.impl.ContextMenuPopupHandler
import com.intellij.openapi.editor.impl.EditorImpl

internal class NotebookContextMenuMouseListener(val editor: EditorImpl) : EditorMouseListener {
  private val popupHandler = object: ContextMenuPopupHandler.ById() {
    override fun getActionGroupId(event: EditorMouseEvent): String {
      return editor.getContextMenuGroupId()
    }
  }

  /**
   * Press and release are both handled because AWT reports isPopupTrigger on press on some
   * platforms and on release on others.
   */
  override fun mousePressed(event: EditorMouseEvent) {
    processEvent(event)
  }

  override fun mouseReleased(event: EditorMouseEvent) {
    processEvent(event)
  }

  private fun processEvent(event: EditorMouseEvent) {
    if (event.isConsumed) {
      return
    }

    if (!hasContextMenuMouseButton(event.mouseEvent)) {
      return
    }

    assert(event.editor == editor)

    val line = event.logicalPosition.line
    // The logical position can point past the document's last line, for example on a click below
    // the text, where there is no cell to map.
    if (line >= event.editor.document.lineCount) {
      return
    }

    // The popup is shown only when the click lands on one of the selected cells.
    val cellSelectionModel = editor.getCellSelectionModel() ?: return
    val cells = cellSelectionModel.selectedCells ?: return

    val clickedCell = editor.getCell(line)
    if (clickedCell in cells) {
      invokePopupIfNeeded(event)
    }
  }

  /**
   * Only clicks in the text area count, not clicks in the gutter.
   */
  private fun invokePopupIfNeeded(event: EditorMouseEvent) {
    if (event.area == EditorMouseEventArea.EDITING_AREA &&
        event.mouseEvent.isPopupTrigger &&
        !event.isConsumed) {
      popupHandler.handlePopup(event)
      event.consume()
    }
  }
}

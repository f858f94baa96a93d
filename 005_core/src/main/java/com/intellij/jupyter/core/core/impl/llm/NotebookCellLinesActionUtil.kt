package com.intellij.jupyter.core.core.impl.llm

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.getContentText
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl

// TODO We should think, do we need those functions in NotebookCellLines or not
object NotebookCellLinesActionUtil {

  /**
   * Insert an empty markdown cell above the selected cell and select it.
   *
   * @return inserted cell, or null
   */
  fun insertMarkdownCellAbove(editor: Editor): NotebookCellLines.Interval? {
    return insertCell(
      editor,
      "",
      ActionDestination.UP,
      NotebookCellLines.CellType.MARKDOWN,
      null,
      eofNewline = true
    )
  }

  /**
   * Insert code cell below the selected cell and select it.
   *
   * @param text body of new cell - inserted without further checks.
   * @return inserted cell, or null
   */
  fun insertCodeCellBelow(editor: Editor, text: String = ""): NotebookCellLines.Interval? {
    return insertCellBelow(
      editor,
      text,
      cellType = NotebookCellLines.CellType.CODE,
    )
  }

  /**
   * Insert code cell above the selected cell and select it.
   *
   * @param text body of new cell - inserted without further checks.
   * @return inserted cell, or null
   */
  fun insertCodeCellAbove(editor: Editor, text: String = ""): NotebookCellLines.Interval? {
    return insertCell(
      editor,
      text,
      ActionDestination.UP,
      NotebookCellLines.CellType.CODE,
      null,
      eofNewline = true
    )
  }

  /**
   * Insert cell of given type below the selected cell and select it.
   *
   * @param text body of new cell - inserted without further checks.
   * @return inserted cell, or null
   */
  fun insertCellBelow(editor: Editor,
                      text: String = "",
                      cellType: NotebookCellLines.CellType
  ): NotebookCellLines.Interval? {
    return insertCell(
      editor,
      text,
      ActionDestination.DOWN,
      cellType,
      null,
      eofNewline = true
    )
  }

  /**
   * Rebuilds the cell from newText with a header for cellType and replaces the given interval;
   * does nothing if no edit helper exists or it cannot build the cell.
   */
  fun changeCellText(
    editor: Editor,
    newText: String,
    interval: NotebookCellLines.Interval,
    cellType: NotebookCellLines.CellType
  ) {
    val cellLinesProvider = NotebookCellLines.get(editor)
    val helper = NotebookCellLinesEditHelper.getOrNull(editor) ?: return

    val newCellText = helper.makeCell(newText, cellType) ?: return

    NotebookCellLinesDocumentUtils.replaceCell(editor.document, cellLinesProvider, interval, newCellText)
  }


  /**
   * Change type of a given cell.
   * The header of the cell will be recreated according to the grammar of the parent notebook, and the text will be kept.
   *
   * @param editor document
   * @param cell cell
   * @param newCellType new cell type
   */
  fun changeCellType(editor: Editor, cell: NotebookCellLines.Interval, newCellType: NotebookCellLines.CellType) {
    val helper = NotebookCellLinesEditHelper.getOrNull(editor) ?: return
    val document = editor.document
    val cellLines = NotebookCellLines.get(editor)

    val cellText = document.getContentText(cell)

    // When we change the type of a cell, we should remove completely the header,
    // including language information, so
    // we call this API with null as header
    val newText = helper.makeCell(cellText.toString(), newCellType, null)

    // A null result from makeCell leaves the document untouched.
    if (newText != null) {
      // The replacement runs as one batch caret operation so carets are updated once for the whole
      // edit rather than per change.
      editor.caretModel.runBatchCaretOperation {
        NotebookCellLinesDocumentUtils.replaceCell(document, cellLines, cell, newText)
      }
    }
  }

  private fun insertCell(
    editor: Editor,
    text: String,
    direction: ActionDestination,
    cellType: NotebookCellLines.CellType,
    customHeader: String? = null,
    eofNewline: Boolean = false,
    select: Boolean = true
  ): NotebookCellLines.Interval? {
    // Returns null without editing when the editor is not an EditorImpl, has no cell selection
    // support, or no edit helper can build the cell text, so callers must handle null.
    if (editor !is EditorImpl) return null
    if (!editor.hasCellSelectionModelSupport) return null
    val cellLinesProvider = NotebookCellLines.get(editor)
    val selectionModel = editor.getCellSelectionModel() ?: return null

    // UP inserts at the selected cell's own ordinal, pushing it down; DOWN inserts at the next
    // ordinal, so selecting cell 3 puts the new cell at ordinal 3 or 4 respectively.
    val targetCellOrdinal = when (direction) {
      ActionDestination.UP -> selectionModel.primarySelectedCell.ordinal
      ActionDestination.DOWN -> selectionModel.primarySelectedCell.ordinal + 1
    }

    val cellText = NotebookCellLinesEditHelper.getOrNull(editor)?.makeCell(text, cellType, customHeader) ?: return null

    val resultedCells = NotebookCellLinesDocumentUtils.insertCells(
      editor.document, cellLinesProvider, cellText,
      targetCellOrdinal, eofNewline
    )

    // Only the first resulting interval is selected and returned, even if the inserted text
    // produced several cells.
    val cell = resultedCells.firstOrNull() ?: return null


    // Selecting replaces the whole selection with the new cell, then scrolls so its first line is
    // visible.
    if (select) {
      selectionModel.selectSingleCell(cell)
      NotebookCellLinesEditorUtils.scrollTo(editor, cell.lines.first, ScrollType.MAKE_VISIBLE)
    }

    return cell
  }
}

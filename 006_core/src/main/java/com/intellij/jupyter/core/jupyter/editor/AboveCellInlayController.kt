/*
 * Places a component inlay above a Jupyter notebook cell to hold the delimiter panel between
 * cells, and for code cells adds a gutter highlighter whose renderer is linked to that inlay's id.
 * Factory.compute rejects non-Jupyter and diff editors, peeks at the next interval to learn the
 * cell type, then consumes it and reuses an existing controller when offset, cell type and
 * first-cell flag all match. The panel is wrapped so it reports the cell interval at the inlay's
 * offset as UI data.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.notebooks.ui.jupyterToolbar.JupyterToolbarPanelListeners
import com.intellij.notebooks.ui.visualization.NotebookAboveCellDelimiterPanel
import com.intellij.notebooks.ui.visualization.NotebookAboveCodeCellGutterLineMarkerRenderer
import com.intellij.notebooks.ui.visualization.NotebookEditorAppearanceUtils
import com.intellij.notebooks.ui.visualization.getNotebookAppearance
import com.intellij.notebooks.visualization.NotebookCellInlayController
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellByOffset
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.ui.EditorCellView
import com.intellij.notebooks.visualization.ui.addComponentInlay
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.util.Consumer
import javax.swing.JComponent
import kotlin.math.min

class AboveCellInlayController private constructor(
  override val factory: Factory,
  editor: EditorImpl,
  lines: IntRange,
  private val isFirstCell: Boolean,
  private val isCodeCell: Boolean,
) : NotebookCellInlayController {
  private val panel = NotebookAboveCellDelimiterPanel(editor, isCodeCell, isFirstCell)
  private var toolbarListeners: JupyterToolbarPanelListeners? = null

  /**
   * Toolbar listeners are attached only when the add-cell popup setting is on, the editor is an
   * ordinary notebook editor and it has a project; otherwise the field stays null.
   */
  init {
    val settings = JupyterDSSettings.Companion.instance
    val showPopUp = settings.showAddCellPopUp
    if (showPopUp && NotebookEditorAppearanceUtils.isOrdinaryNotebookEditor(editor)) {
      editor.project?.let {
        toolbarListeners = JupyterToolbarPanelListeners(panel, it, editor)
      }
    }
  }

  /**
   * The lambda reads inlay only when invoked, after construction has assigned it. Offsets outside
   * the text, including one equal to textLength, are skipped so getCellByOffset is never called
   * past the end.
   */
  val uiDataProvider = UiDataProvider {
    val offset = inlay.offset
    if (offset >= 0 && offset < editor.document.textLength) {
      it[NotebookDataContext.NOTEBOOK_CELL_LINES_INTERVAL] = editor.getCellByOffset(offset)
    }
  }

  val dataProvider: JComponent = UiDataProvider.wrapComponent(panel, uiDataProvider)

  /**
   * The inlay sits at the start of the cell's first line, as computed by offset().
   */
  val inlay: Inlay<*> =
    editor.addComponentInlay(dataProvider,
                             IS_RELATED_TO_PRECEDING_TEXT,
                             true,
                             priority = getNotebookAppearance(editor).JUPYTER_CELL_SPACERS_INLAY_PRIORITY,
                             offset = offset(editor.document, lines))

  override fun createGutterRendererLineMarker(
    editor: EditorEx,
    interval: NotebookCellLines.Interval,
    cellView: EditorCellView
  ) {
    // Only code cells get the gutter line marker.
    if (!isCodeCell) {
      return
    }

    val startOffset = editor.document.getLineStartOffset(interval.lines.first)
    val endOffset = editor.document.getLineEndOffset(interval.lines.last)

    // Runs when the highlighter is created, giving its renderer the inlay's id; nothing is set if
    // the inlay has already been invalidated.
    val changeAction = Consumer { o: RangeHighlighterEx ->
      if (inlay.isValid) {
        (o as RangeHighlighter).setLineMarkerRenderer(
          NotebookAboveCodeCellGutterLineMarkerRenderer(o, (inlay as RangeMarkerEx).id)
        )
      }
    }

    // The highlighter covers whole lines from the cell's first line start to its last line end, on
    // layer 900.
    cellView.addCellHighlighter {
      editor.markupModel.addRangeHighlighterAndChangeAttributes(
        null,
        startOffset,
        endOffset,
        900,
        HighlighterTargetArea.LINES_IN_RANGE,
        false, changeAction) as RangeHighlighter
    }
  }

  class Factory : NotebookCellInlayController.Factory {
    override fun compute(
      editor: EditorImpl,
      currentControllers: Collection<NotebookCellInlayController>,
      intervalIterator: ListIterator<NotebookCellLines.Interval>,
    ): NotebookCellInlayController? {
      if (!editor.isJupyter) return null

      if (editor.editorKind == EditorKind.DIFF) return null


      // peek at the interval about to be read to tell whether it is a code cell
      val isCodeCell = checkIfCodeCell(intervalIterator)

      // This call consumes the cell's interval, so each compute advances the iterator by exactly
      // one.
      val interval = intervalIterator.next()
      val isFirstCell = interval.ordinal == 0

      val oldController = currentControllers.asSequence()
        .filterIsInstance<AboveCellInlayController>()
        .firstOrNull {
          // A candidate matches only if its inlay is still at this cell's offset with the same
          // cell type and first-cell flag; a mismatch forces a new controller.
          if (it.inlay.isRelatedToPrecedingText) {
            it.inlay.offset == offset(editor.document, interval.lines) &&
            it.isCodeCell == isCodeCell &&
            it.isFirstCell == isFirstCell
          }
          else {
            false
          }
        }
      return oldController ?: AboveCellInlayController(this, editor, interval.lines, isFirstCell, isCodeCell)
    }
  }

  companion object {
    private const val IS_RELATED_TO_PRECEDING_TEXT = true

    /**
     * The line start is clamped to textLength, e.g. in a 10-character document whose last line
     * starts at offset 10, the result is 10.
     */
    private fun offset(document: Document, codeLines: IntRange): Int {
      return min(document.getLineStartOffset(codeLines.first), document.textLength)
    }

    /**
     * Needs a following interval; next() then previous() leaves the iterator where it was.
     */
    private fun checkIfCodeCell(intervalIterator: ListIterator<NotebookCellLines.Interval>): Boolean {
      val currentInterval = intervalIterator.next()
      intervalIterator.previous() // iterator.next() moved pointer, so I need to move it back
      return currentInterval.type == NotebookCellLines.CellType.CODE
    }
  }
}

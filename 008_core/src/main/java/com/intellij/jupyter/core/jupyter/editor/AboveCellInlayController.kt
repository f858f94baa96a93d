/*
 * Places a Swing delimiter panel as a block inlay above each Jupyter notebook cell and keeps that
 * panel's colors, frame, gutter marker and drop highlight in step with the cell. The nested
 * Factory is called once per cell with an iterator over cell intervals. It peeks at the cell type,
 * consumes the interval, and reuses an existing controller whose inlay sits at the same start
 * offset with the same code and first-cell flags; otherwise it builds a new one. Construction adds
 * the inlay, binds appearance colors to the inlay's lifetime and, when enabled, attaches add-cell
 * listeners. Later, the inlay's offset is what the data provider uses to report the cell interval
 * to actions.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.ui.visualization.NotebookAboveCellDelimiterPanel
import com.intellij.notebooks.ui.visualization.NotebookEditorAppearanceUtils.isOrdinaryNotebookEditor
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.ui.visualization.markerRenderers.NotebookAboveCodeCellGutterLineMarkerRenderer
import com.intellij.notebooks.ui.visualization.markerRenderers.NotebookMarkdownCellCornerGutterLineMarkerRenderer
import com.intellij.notebooks.visualization.NotebookCellInlayController
import com.intellij.notebooks.visualization.NotebookCellInlayControllerUtil
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellByOffset
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.ui.DataProviderComponent
import com.intellij.notebooks.visualization.ui.EditorCellView
import com.intellij.notebooks.visualization.ui.addComponentInlay
import com.intellij.notebooks.visualization.ui.cellsDnD.DropHighlightableCellPanel
import com.intellij.notebooks.ui.bind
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
import com.intellij.ui.JBColor
import java.awt.Color
import javax.swing.JComponent
import kotlin.math.min
import kotlin.ranges.IntRange

class AboveCellInlayController private constructor(override val factory: Factory,
                                                   private val editor: EditorImpl,
                                                   interval: NotebookCellLines.Interval,
                                                   private val isFirstCell: Boolean,
                                                   private val isCodeCell: Boolean) : NotebookCellInlayController, DropHighlightableCellPanel, DataProviderComponent {
  private val panel: NotebookAboveCellDelimiterPanel = NotebookAboveCellDelimiterPanel(editor, isCodeCell, isFirstCell)

  /**
   * Looks up the cell from the inlay's current offset on every data request, so the answer follows
   * edits. A negative offset or one at or past the text length yields no interval, and the sink is
   * left unset.
   */
  val uiDataProvider: UiDataProvider = UiDataProvider { sink ->
    (inlay.offset.takeIf { it >= 0 && it < editor.document.textLength }?.let { offset ->
      editor.getCellByOffset(offset)
    }?.also { interval ->
      sink[NotebookDataContext.NOTEBOOK_CELL_LINES_INTERVAL] = interval
    }
    )
  }

  val dataProvider: JComponent = UiDataProvider.wrapComponent(panel, uiDataProvider)

  override val inlay: Inlay<*>

  /**
   * Assigned only when the add-cell pop-up setting is on and the editor is an ordinary notebook
   * editor.
   */
  private lateinit var toolbarListeners: JupyterAboveCellPanelListeners

  /**
   * Holds the highlighter returned by the previous updateFrameVisibility call. It is passed back
   * on the next call so the helper can replace or drop it.
   */
  private var frameHighlighter: RangeHighlighterEx? = null

  init {
    // The inlay is anchored at the start of the cell's first line and drawn above it, so it sits
    // between this cell and the one before.
    inlay = (editor as EditorEx).addComponentInlay(dataProvider, relatesToPrecedingText = IS_RELATED_TO_PRECEDING_TEXT, showAbove = true,
      priority = NotebookUtil.getNotebookAppearance(editor).JUPYTER_CELL_SPACERS_INLAY_PRIORITY,
      offset = offset(editor.document, interval.lines))

    if (JupyterDSSettings.instance.showAddCellPopUp && editor.isOrdinaryNotebookEditor()) {
      toolbarListeners = JupyterAboveCellPanelListeners(dataProvider, editor)
    }

    // For markdown cells the roof shares the editor background. For code cells the binding below
    // overrides the roof with the code-cell background, so only the panel background follows this
    // color.
    NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor.bind(inlay) { color: Color ->
      panel.backgroundColor = color
      if (!isCodeCell) {
        panel.cellRoofColor = color
      }
    }

    if (isCodeCell) {
      NotebookUtil.getNotebookAppearance(editor).codeCellBackgroundColor.bind(inlay) { color: Color ->
        panel.cellRoofColor = color
      }
    }
  }

  override fun retrieveDataProvider(): JComponent {
    return dataProvider
  }

  /**
   * Only code cells get this marker. The highlighter covers the start of the first line through
   * the end of the last line at layer 900. The renderer receives the inlay's id only if the inlay
   * is still valid when the highlighter is created.
   */
  override fun createGutterRendererLineMarker(editor: EditorEx, interval: NotebookCellLines.Interval, cellView: EditorCellView) {
    if (!isCodeCell) return
    val startOffset = editor.document.getLineStartOffset(interval.lines.first)
    val endOffset = editor.document.getLineEndOffset(interval.lines.last)

    cellView.addCellHighlighter {
      editor.markupModel.addRangeHighlighterAndChangeAttributes(null,
                                                                startOffset,
                                                                endOffset,
                                                                900,
                                                                HighlighterTargetArea.LINES_IN_RANGE,
                                                                false) { o ->
        if (inlay.isValid) {
          o.lineMarkerRenderer = NotebookAboveCodeCellGutterLineMarkerRenderer(o, (inlay as RangeMarkerEx).id)
        }
      } as RangeHighlighter
    }
  }

  /**
   * Shows or hides the frame both on the panel and in the gutter, using the top-corner renderer
   * position.
   */
  override fun updateFrameVisibility(isVisible: Boolean, interval: NotebookCellLines.Interval, color: JBColor) {
    panel.setFrameVisible(isVisible = isVisible, color = color)
    val startOffset = editor.document.getLineStartOffset(interval.lines.first)
    val endOffset = editor.document.getLineEndOffset(interval.lines.last)
    frameHighlighter = NotebookCellInlayControllerUtil.updateFrameVisibility(this, frameHighlighter, isVisible, startOffset, endOffset, color,
                                                                             NotebookMarkdownCellCornerGutterLineMarkerRenderer.Position.TOP)
  }

  override fun addDropHighlight() {
    panel.addDropHighlight()
  }

  override fun removeDropHighlight() {
    panel.removeDropHighlight()
  }

  class Factory : NotebookCellInlayController.Factory {
    override fun compute(editor: EditorImpl,
                         currentControllers: Collection<NotebookCellInlayController>,
                         intervalIterator: ListIterator<NotebookCellLines.Interval>): NotebookCellInlayController? {
      if (!editor.isJupyter || editor.editorKind == EditorKind.DIFF) {
        return null
      }

      // Must run before next(): the peek steps forward and back, leaving the iterator on this same
      // interval for the call below.
      val isCodeCell = checkIfCodeCell(intervalIterator)
      val interval = intervalIterator.next()
      val isFirstCell = interval.ordinal == 0
      // A controller is reused only if its inlay is at the recomputed offset and its flags match.
      // For example, a cell that changed from markdown to code, or that stopped being first, gets
      // a new controller.
      val oldController = currentControllers.asSequence().filterIsInstance<AboveCellInlayController>().firstOrNull {
        it.inlay.isRelatedToPrecedingText && it.inlay.offset == offset(editor.document, interval.lines) && it.isCodeCell == isCodeCell && it.isFirstCell == isFirstCell
      }

      return oldController ?: AboveCellInlayController(this, editor, interval, isFirstCell, isCodeCell)
    }
  }

  companion object {
    private const val IS_RELATED_TO_PRECEDING_TEXT = true

    /**
     * Clamps the line-start offset to the document length so it never points past the end.
     */
    private fun offset(document: Document, codeLines: IntRange): Int = min(document.getLineStartOffset(codeLines.first), document.textLength)

    // Looks at the upcoming interval without advancing the iterator.
    private fun checkIfCodeCell(intervalIterator: ListIterator<NotebookCellLines.Interval>): Boolean {
      // Needs at least one remaining interval; otherwise next() throws NoSuchElementException.
      val currentInterval = intervalIterator.next()
      intervalIterator.previous()
      return currentInterval.type == NotebookCellLines.CellType.CODE
    }
  }
}

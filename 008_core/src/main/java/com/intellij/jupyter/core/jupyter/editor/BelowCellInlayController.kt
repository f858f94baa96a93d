/*
 * Shows a delimiter panel below each Jupyter notebook cell with its number, tags, execution count,
 * status icon, tooltip and duration text. The nested Factory builds a data snapshot for one cell
 * from the notebook model, the progress status manager and the tag service. It then reuses an
 * existing controller whose inlay position, cell number, tags and markdown flag match, or else
 * creates a new one. On each status update the controller stops the elapsed-time ticker, refreshes
 * the panel texts and restarts the ticker only while the cell is running outside the debugger and
 * execution time is not hidden.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.editor.NotebookCellExecutionCountProvider
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowExecutionTimeMode
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.core.jupyter.editor.controllers.below.NotebookBelowCellCellGutterLineMarkerRenderer
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterTagsService
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.ui.bind
import com.intellij.notebooks.ui.visualization.NotebookBelowCellDelimiterPanel
import com.intellij.notebooks.ui.visualization.NotebookEditorAppearanceUtils.isDiffKind
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.ui.visualization.markerRenderers.NotebookMarkdownCellCornerGutterLineMarkerRenderer
import com.intellij.notebooks.visualization.NotebookCellInlayController
import com.intellij.notebooks.visualization.NotebookCellInlayControllerUtil.updateFrameVisibility
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.ui.CellExecutionStatusView
import com.intellij.notebooks.visualization.ui.EditorCellView
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.notebooks.visualization.ui.addComponentInlay
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.platform.util.coroutines.childScope
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.JBColor
import com.intellij.ui.SpinningProgressIcon
import java.time.ZonedDateTime
import javax.swing.Icon

/**
 * The constructor is private, so instances come only from the nested Factory, which first tries to
 * reuse a matching controller.
 */
internal class BelowCellInlayController private constructor(
  override val factory: Factory,
  val data: BelowCellInlayControllerData,
) : NotebookCellInlayController, CellExecutionStatusView {
  private val settings = JupyterDSSettings.instance
  /**
   * Holds the highlighter returned by the previous frame update; it is passed back on the next
   * call so the helper can work from the existing highlighter instead of starting over.
   */
  private var frameHighlighter: RangeHighlighterEx? = null

  /**
   * The panel is built once from the initial data snapshot; null tags become an empty list, and
   * its coroutine scope is a child of the shared Jupyter scope.
   */
  private val panel: NotebookBelowCellDelimiterPanel =
    NotebookBelowCellDelimiterPanel(data.editor,
                                    data.cellTags?.map { it.name } ?: listOf(),
                                    data.cellNum,
                                    data.isRenderedMarkdown,
                                    data.executionCount,
                                    data.initStatusIcon,
                                    data.initTooltipText,
                                    data.initExecutionDurationText,
                                    scope = JupyterCoroutine.Utils.scope.childScope("Jupyter.BelowCellInlayController"))
  /**
   * The inlay sits at the end of the cell's last line and is hidden when that text is folded;
   * hasSameData compares against this same offset to decide reuse.
   */
  override val inlay: Inlay<*> = addComponentInlay(data.editor,
                                          panel,
                                          showAbove = true,
                                          showWhenFolded = false,
                                          fullWidth = false,
                                          priority = NotebookUtil.getNotebookAppearance(data.editor).JUPYTER_CELL_SPACERS_INLAY_PRIORITY,
                                          offset = offset(data.editor.document, data.interval.lines))

  init {
    // Runs after panel and inlay exist, so a cell that is already running when its controller is
    // created starts ticking immediately.
    startElapsedTimeUpdateIfNeeded(data.progressStatus, data.startTime, isUnderDebugger())
    if (data.isExecutable)
      // Code cells take the code-cell background and all other cells the plain editor background;
      // the color is bound with the inlay as the binding target.
      NotebookUtil.getNotebookAppearance(data.editor).codeCellBackgroundColor.bind(inlay) { c -> panel.background = c }
    else
      NotebookUtil.getNotebookAppearance(data.editor).editorBackgroundColor.bind(inlay) { c -> panel.background = c }
  }

  override fun createGutterRendererLineMarker(editor: EditorEx, interval: NotebookCellLines.Interval, cellView: EditorCellView) {
    // Only code cells get a gutter highlighter; it spans from the start of the first line to the
    // end of the last line at layer 1000.
    if (interval.type == NotebookCellLines.CellType.CODE) {
      val startOffset = editor.document.getLineStartOffset(interval.lines.first)
      val endOffset = editor.document.getLineEndOffset(interval.lines.last)

      cellView.addCellHighlighter {
        editor.markupModel.addRangeHighlighterAndChangeAttributes(null, startOffset, endOffset,
                                                                  1000,
                                                                  HighlighterTargetArea.LINES_IN_RANGE,
                                                                  false) { highlighter ->
          if (inlay.isValid) {
            // The renderer is attached only while the inlay is still valid, because it is keyed by
            // the inlay's range-marker id.
            highlighter.lineMarkerRenderer = NotebookBelowCellCellGutterLineMarkerRenderer(highlighter, (inlay as RangeMarkerEx).id)
          }
        }
      }
    }
  }

  internal fun hasSameData(otherData: BelowCellInlayControllerData): Boolean {
    if (!(inlay.isRelatedToPrecedingText &&
          inlay.offset == offset(otherData.editor.document, otherData.interval.lines))) {
      return false
    }

    return (this.data.cellNum == otherData.cellNum) && (this.data.cellTags == otherData.cellTags) && (this.data.isRenderedMarkdown == otherData.isRenderedMarkdown)
  }

  override fun updateExecutionStatus(executionCount: Int?,
                                     progressStatus: ProgressStatus?,
                                     startTime: ZonedDateTime?,
                                     endTime: ZonedDateTime?) {
    val isUnderDebugger = isUnderDebugger()

    // Stopping first keeps a ticker started for an earlier run from overwriting the new duration
    // text after the cell finishes.
    panel.stopElapsedTimeUpdate()

    // A null start time falls back to the time captured when the controller was created.
    val realStartTime = startTime ?: data.startTime
    val realStatusIcon = getIconForStatus(progressStatus)
    val realTooltipText = textFormatter.getExecutionStatusText(progressStatus, endTime)
    // Under the debugger no duration text is shown, and the ticker below is not restarted either.
    val realExecutionDurationText = if (isUnderDebugger) null
                                    else textFormatter.getExecutionDurationString(progressStatus, realStartTime, endTime)

    panel.updateExecutionStatus(realTooltipText, executionCount, realStatusIcon, realExecutionDurationText)

    startElapsedTimeUpdateIfNeeded(progressStatus, realStartTime, isUnderDebugger)
  }

  private fun isUnderDebugger(): Boolean {
    return data.editor.project?.let { JupyterDebugger.isUnderDebugger(it, data.editor.notebookFile) } ?: false
  }

  private fun startElapsedTimeUpdateIfNeeded(progressStatus: ProgressStatus?,
                                             startTime: ZonedDateTime?,
                                             isUnderDebugger: Boolean) {
    // All four conditions must hold; for example, a RUNNING cell with a null start time gets no
    // ticker.
    if (progressStatus == ProgressStatus.RUNNING &&
        !isUnderDebugger &&
        settings.executionTimeShowMode != JupyterShowExecutionTimeMode.HIDDEN &&
        startTime != null) {
      panel.startElapsedTimeUpdate(startTime, textFormatter::presentableTimeDiff)
    }

  }

  override fun updateFrameVisibility(isVisible: Boolean, interval: NotebookCellLines.Interval, color: JBColor) {
    panel.setFrameVisible(isVisible, color)

    // Offsets are recomputed from the passed interval rather than data.interval, so they follow
    // the cell's current lines.
    val startOffset = data.editor.document.getLineStartOffset(interval.lines.first)
    val endOffset = data.editor.document.getLineEndOffset(interval.lines.last)
    frameHighlighter = this.updateFrameVisibility(frameHighlighter,
                                                  isVisible,
                                                  startOffset,
                                                  endOffset,
                                                  color,
                                                  NotebookMarkdownCellCornerGutterLineMarkerRenderer.Position.BOTTOM)
  }

  class Factory : NotebookCellInlayController.Factory {
    override fun compute(editor: EditorImpl,
                         currentControllers: Collection<NotebookCellInlayController>,
                         intervalIterator: ListIterator<NotebookCellLines.Interval>): NotebookCellInlayController? {
      // Returns null without calling next() for non-Jupyter editors, editors without a project and
      // diff editors.
      if (!editor.isJupyter) return null
      val project = editor.project ?: return null
      if (editor.isDiffKind) return null

      // Consumes exactly one interval; its ordinal is used as the cell index in the notebook
      // model.
      val interval = intervalIterator.next()
      val cellNum = interval.ordinal
      val isCellEmpty = editor.notebookFile.notebook.getCell(cellNum).source.isEmpty()
      val executionCountProvider = getExecutionCountProvider(editor)
      // Empty cells get neither an execution count nor a progress status, so their initial icon is
      // null as well.
      val executionCount = if (isCellEmpty) null else executionCountProvider?.getCellExecutionCount(editor, cellNum)
      val cellPointer = NotebookIntervalPointerFactory.get(editor).create(interval)
      // The status is looked up through an interval pointer created for this interval rather than
      // by the cell number.
      val progressStatus = if (isCellEmpty) null else JupyterInlayProgressStatusManager.getInstance(project).getProgressStatus(cellPointer)
      val initStatusIcon = getIconForStatus(progressStatus)

      val cell = editor.notebookFile.notebook.getCell(interval.ordinal)
      val executionStartTime = cell.executionStartTime
      val executionEndTime = cell.executionEndTime
      val tooltipText = textFormatter.getExecutionStatusText(progressStatus, executionEndTime)
      val executionDurationText = textFormatter.getExecutionDurationString(progressStatus, executionStartTime, executionEndTime)

      val isExecutable = interval.type == NotebookCellLines.CellType.CODE
      // Always false here, so the markdown part of the reuse check always compares false with
      // false for controllers made by this factory.
      val isMarkdownAndRendered = false
      // Tags are fetched by cell number, and hasSameData compares them with list equality.
      val cellTags = JupyterTagsService.getInstance().getTagsForCell(editor, cellNum)
      val data = BelowCellInlayControllerData(
        editor,
        interval,
        isExecutable,
        cellTags,
        cellNum,
        isMarkdownAndRendered,
        executionStartTime,
        executionCount,
        progressStatus,
        initStatusIcon,
        tooltipText,
        executionDurationText
      )
      // An existing controller wins when one matches; its panel keeps the status texts it was
      // created with.
      val oldController = getOldController(currentControllers, data)

      return oldController ?: makeNewController(data)
    }

    private fun makeNewController(data: BelowCellInlayControllerData): BelowCellInlayController {
      return BelowCellInlayController(this, data)
    }

    private fun getOldController(currentControllers: Collection<NotebookCellInlayController>, data: BelowCellInlayControllerData): BelowCellInlayController? {
      // Returns the first matching controller in collection order; controllers of other types are
      // skipped.
      return currentControllers.asSequence()
        .filterIsInstance<BelowCellInlayController>()
        .firstOrNull { c -> c.hasSameData(data) }
    }

    private fun getExecutionCountProvider(
      editor: EditorImpl,
    ): NotebookCellExecutionCountProvider? {
      val project = editor.project ?: return null
      // The provider is chosen by the language of the document's PSI file; a missing project or
      // PSI file yields no provider, and then no execution count.
      val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
      val language = psiFile.language
      return NotebookCellExecutionCountProvider.forLanguage(language)
    }
  }

  companion object {
    private const val IS_RELATED_TO_PRECEDING_TEXT = true

    private fun offset(document: Document, codeLines: IntRange): Int {
      // Uses the end of the last line, matching where the inlay is placed at creation.
      return document.getLineEndOffset(codeLines.last)
    }

    fun getIconForStatus(status: ProgressStatus?): Icon? {
      // RUNNING yields a new spinning icon on each call; null and any unlisted status give no
      // icon.
      return when (status) {
        ProgressStatus.RUNNING -> SpinningProgressIcon()
        ProgressStatus.STOPPED_OK -> AllIcons.General.GreenCheckmark
        ProgressStatus.STOPPED_ERROR -> JupyterCoreIcons.ResultIncorrect
        ProgressStatus.NOT_STARTED -> AllIcons.Empty
        ProgressStatus.QUEUED -> AllIcons.General.History
        ProgressStatus.CANCELLED -> AllIcons.Run.ShowIgnored
        else -> null
      }
    }

    /**
     * One formatter is shared by every controller and by the factory.
     */
    private val textFormatter = BelowCellExecutionStatusTextFormatter()
  }
}

/*
 * Places a component inlay at the end of a notebook cell's last line, holding a panel that shows
 * the cell's execution status icon, execution count, tags and duration text. Factory.compute
 * gathers the cell's count, progress status, timestamps and tags into a
 * BelowCellInlayControllerData. It then either reuses an existing controller whose hasSameData
 * matches or builds a new one, whose init block creates the panel and then the inlay around it.
 * Later status changes arrive through updateExecutionStatus, which refreshes the panel and uses
 * the debugger flag to decide whether duration text and the elapsed-time timer appear. Code cells
 * also get a gutter line marker tied to the inlay's id.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.editor.NotebookCellExecutionCountProvider
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.editor.settings.JupyterShowExecutionTimeMode
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterTagsService
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.ui.visualization.NotebookBelowCellCellGutterLineMarkerRenderer
import com.intellij.notebooks.ui.visualization.NotebookBelowCellDelimiterPanel
import com.intellij.notebooks.ui.visualization.notebookAppearance
import com.intellij.notebooks.visualization.NotebookCellInlayController
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.ui.CellExecutionStatusView
import com.intellij.notebooks.visualization.ui.EditorCellView
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.notebooks.visualization.ui.addComponentInlay
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.SpinningProgressIcon
import com.intellij.util.Consumer
import java.time.ZonedDateTime
import javax.swing.Icon

// Inlay below a notebook cell showing its execution status, execution count and tags
class BelowCellInlayController private constructor(override val factory: Factory,
                                                   val data: BelowCellInlayControllerData
                                                  ) : NotebookCellInlayController, CellExecutionStatusView {
  /**
   * Assigned in init only after the panel exists, because the inlay wraps that panel.
   */
  override val inlay: Inlay<*>
  /**
   * Recomputed on each RUNNING update and reset at the end of any non-RUNNING update, so its value
   * carries from a run into the update that ends it.
   */
  private var wasRunningUnderDebugger: Boolean = false
  private val settings = JupyterDSSettings.getInstance()

  private val panel: NotebookBelowCellDelimiterPanel

  init {
    panel = NotebookBelowCellDelimiterPanel(
      data.editor,
      data.isExecutable,
      data.cellTags?.map { it.name } ?: listOf(),
      data.cellNum,
      data.isRenderedMarkdown,
      data.executionCount,
      data.initStatusIcon,
      data.initTooltipText,
      data.initExecutionDurationText,
      JupyterCoroutine.Utils.scope)

    // The inlay sits at the end offset of the cell's last line and is related to the preceding
    // text, so it stays attached to that line; hasSameData compares against this same offset.
    inlay = data.editor.addComponentInlay(panel,
                                          IS_RELATED_TO_PRECEDING_TEXT, false,
                                          priority = data.editor.notebookAppearance.JUPYTER_CELL_SPACERS_INLAY_PRIORITY,
                                          offset = offset(data.editor.document, data.interval.lines))
  }

  /**
   * Only code cells get a marker; the highlighter covers every line of the interval at layer 1000.
   */
  override fun createGutterRendererLineMarker(editor: EditorEx,
                                              interval: NotebookCellLines.Interval,
                                              cellView: EditorCellView) {
    if (interval.type != NotebookCellLines.CellType.CODE) {
      return
    }

    val startOffset = editor.document.getLineStartOffset(interval.lines.first)
    val endOffset = editor.document.getLineEndOffset(interval.lines.last)

    // Runs when the highlighter is created and binds the gutter renderer to this inlay's id; if
    // the inlay is no longer valid the highlighter gets no renderer.
    val changeAction = Consumer<RangeHighlighterEx> {
      if (inlay.isValid) {
        it.lineMarkerRenderer = NotebookBelowCellCellGutterLineMarkerRenderer(it, (inlay as RangeMarkerEx).id)
      }
    }
    cellView.addCellHighlighter {
      @Suppress("DEPRECATION")
      editor.markupModel.addRangeHighlighterAndChangeAttributes(null, startOffset,
                                                                endOffset,
                                                                1000,
                                                                HighlighterTargetArea.LINES_IN_RANGE,
                                                                false,
                                                                changeAction)
    }
  }

  /**
   * Decides reuse only on position, cell number, tags and the markdown flag; execution count,
   * status icon and texts are not compared, since they change later through updateExecutionStatus.
   * Example: if a line is inserted above the cell, the expected offset moves while this inlay's
   * offset differs, so the result is false and a new controller is built.
   */
  internal fun hasSameData(otherData: BelowCellInlayControllerData): Boolean {
    if (!inlay.isRelatedToPrecedingText) return false
    if (inlay.offset != offset(otherData.editor.document, otherData.interval.lines)) return false
    if (data.cellNum != otherData.cellNum) return false
    if (data.cellTags != otherData.cellTags) return false
    if (data.isRenderedMarkdown != otherData.isRenderedMarkdown) return false
    return true
  }

  class Factory : NotebookCellInlayController.Factory {
    override fun compute(editor: EditorImpl,
                         currentControllers: Collection<NotebookCellInlayController>,
                         intervalIterator: ListIterator<NotebookCellLines.Interval>): NotebookCellInlayController? {
      // Returns null, meaning no controller for this interval, for non-Jupyter editors, editors
      // without a project, and the last cell of a diff editor.
      if (!isJupyter(editor)) return null
      val project = editor.project ?: return null
      // Queried before next() advances the iterator to the interval handled here.
      val isLastCell = JupyterHelper.checkIfLastCell(intervalIterator)
      if (editor.editorKind == EditorKind.DIFF && isLastCell) return null
      val interval = intervalIterator.next()
      val cellNum = interval.ordinal
      // An empty cell source yields neither an execution count nor a progress status, so its panel
      // starts with no count and a null icon.
      val isCellEmpty = editor.getNotebookFile().notebook.getCell(cellNum).source.isEmpty()
      // Null when the project, PSI file or a provider for the file's language is missing;
      // executionCount is then null too.
      val p: NotebookCellExecutionCountProvider? = getExecutionCountProvider(editor)
      val executionCount: Int? = if (isCellEmpty) null else p?.getCellExecutionCount(editor, cellNum)

      // The interval pointer is the key under which the project's progress status manager stores
      // this cell's status.
      val pointer = NotebookIntervalPointerFactory.get(editor).create(interval)
      val executionStatus: ProgressStatus? =
        if (isCellEmpty) {
          null
        } else {
          JupyterInlayProgressStatusManager.getInstance(project).getProgressStatus(pointer)
        }

      val statusIcon = getIconForStatus(executionStatus)

      val cell = editor.getNotebookFile().notebook.getCell(interval.ordinal)
      val executionStartTime = cell.executionStartTime
      val executionEndTime = cell.executionEndTime

      // Both texts come from the cell's stored start and end times combined with the current
      // status.
      val tooltipText = textFormatter.getExecutionStatusText(executionStatus, executionEndTime)
      val executionDurationText = textFormatter.getExecutionDurationString(executionStatus,
                                                                           executionStartTime,
                                                                           executionEndTime)

      val isExecutable = (interval.type == NotebookCellLines.CellType.CODE)

      // Rendered markdown is always false when data is built here.
      val rendered = false
      val cellTags = JupyterTagsService.getInstance(project).getTagsForCell(editor, cellNum)
      val data = BelowCellInlayControllerData(
        editor,
        interval,
        isExecutable,
        cellTags,
        cellNum,
        rendered,
        executionCount,
        statusIcon,
        tooltipText,
        executionDurationText
      )

      // Reusing a matching controller keeps its existing inlay and panel; otherwise a new
      // controller creates a fresh inlay.
      val controller: BelowCellInlayController? = getOldController(currentControllers, data)
      val newController = controller ?: makeNewController(data)

      return newController
    }

    private fun makeNewController(data: BelowCellInlayControllerData): BelowCellInlayController {
      return BelowCellInlayController(this, data)
    }

    /**
     * Returns the first controller of this class that passes hasSameData, or null if none does;
     * controllers of other classes are skipped.
     */
    private fun getOldController(currentControllers: Collection<NotebookCellInlayController>,
                                 data: BelowCellInlayControllerData): BelowCellInlayController? {
      var controller: BelowCellInlayController? = null
      for (c in currentControllers) {
        // reuse an existing controller whose data is unchanged
        val cr = c as? BelowCellInlayController ?: continue
        if (!cr.hasSameData(data)) continue

        controller = cr
        break
      }
      return controller
    }

    private fun getExecutionCountProvider(editor: EditorImpl): NotebookCellExecutionCountProvider? {
      val project = editor.project ?: return null
      return PsiDocumentManager.getInstance(project).getPsiFile(editor.document)?.language
        ?.let { NotebookCellExecutionCountProvider.forLanguage(it) }
    }
  }

  /**
   * Order matters: the debugger flag is set first, the running timer is stopped, the panel is
   * refreshed, a timer may be restarted, and the flag is cleared last. Example: RUNNING under the
   * debugger sets the flag, so duration is null and no timer starts; a following STOPPED_OK leaves
   * the flag true until the end, so that update also shows no duration, then clears it.
   */
  override fun updateExecutionStatus(
    executionCount: Int?,
    progressStatus: ProgressStatus?,
    startTime: ZonedDateTime?,
    endTime: ZonedDateTime?
  ) {
    setDebuggerRunningFlag(progressStatus)
    // Stopping first ensures no earlier timer keeps ticking after a status change; only a RUNNING
    // update starts a new one.
    panel.stopElapsedTimeUpdate()

    val statusIcon = getIconForStatus(progressStatus)

    val executionStatus = textFormatter.getExecutionStatusText(progressStatus, endTime)

    val executionDurationText = if (!wasRunningUnderDebugger) {
      textFormatter.getExecutionDurationString(progressStatus, startTime, endTime)
    }
    else {
      null
    }
    panel.updateExecutionStatus(executionStatus, executionCount, statusIcon, executionDurationText)

    // The elapsed-time timer starts only for a non-debug run and when the execution-time setting
    // is not HIDDEN.
    if (progressStatus == ProgressStatus.RUNNING
        && !wasRunningUnderDebugger
        && settings.executionTimeShowMode != JupyterShowExecutionTimeMode.HIDDEN) {
      panel.startElapsedTimeUpdate(startTime, textFormatter::presentableTimeDiff)
    }

    clearDebuggerRunningFlag(progressStatus)
  }

  /**
   * Only RUNNING updates query the debugger; without a project the flag becomes false.
   */
  private fun setDebuggerRunningFlag(progressStatus: ProgressStatus?) {
    if (progressStatus == ProgressStatus.RUNNING) {
      wasRunningUnderDebugger = data.editor.project?.let { proj ->
        JupyterDebugger.isUnderDebugger(proj, data.editor.getNotebookFile())
      } ?: false
    }
  }

  private fun clearDebuggerRunningFlag(progressStatus: ProgressStatus?) {
    if (progressStatus != ProgressStatus.RUNNING) {
      wasRunningUnderDebugger = false
    }
  }

  companion object {
    private const val IS_RELATED_TO_PRECEDING_TEXT = true

    /**
     * One formatter is shared by every controller.
     */
    private val textFormatter: BelowCellExecutionStatusTextFormatter = BelowCellExecutionStatusTextFormatter()

    /**
     * Uses the end of the last line of the given range.
     */
    private fun offset(document: Document, codeLines: IntRange): Int =
      document.getLineEndOffset(codeLines.last)

    /**
     * Maps each status to its icon; RUNNING creates a new spinning icon on each call, and a null
     * status gives no icon.
     */
    fun getIconForStatus(status: ProgressStatus?): Icon? =
      when (status) {
        ProgressStatus.RUNNING -> SpinningProgressIcon()
        ProgressStatus.STOPPED_OK -> AllIcons.General.GreenCheckmark
        ProgressStatus.STOPPED_ERROR -> JupyterCoreIcons.ResultIncorrect
        ProgressStatus.NOT_STARTED -> AllIcons.Empty
        ProgressStatus.QUEUED -> AllIcons.General.History
        ProgressStatus.CANCELLED -> AllIcons.Run.ShowIgnored
        else -> null
      }
  }
}

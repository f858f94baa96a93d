/*
 * Shows a two-sided diff of Jupyter notebooks on top of SimpleDiffViewer. computeDifferences
 * snapshots both documents, compares them, adjusts the line fragments and, when the registry flag
 * "jupyter.diff.viewer.output" is on, loads cell output data into myDiffOutputViewer. It then
 * returns a Runnable that applies the changes and may post a "contents equal" notice. After each
 * rediff, onAfterRediff paints the editors and highlights changed outputs. getStatusTextMessage
 * reads the same output viewer to add output changes to the count.
 */
package com.intellij.jupyter.diff.viewers

import com.intellij.diff.DiffContext
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.simple.SimpleDiffChange
import com.intellij.diff.tools.simple.SimpleDiffChangeUi
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.tools.util.DiffNotifications
import com.intellij.diff.util.DiffUtil
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.diff.outputs.JupyterDiffOutputViewer
import com.intellij.jupyter.diff.util.JupyterDiffModel
import com.intellij.jupyter.diff.util.JupyterDiffViewerUtils
import com.intellij.jupyter.diff.util.JupyterMyersDiffPostProcessor
import com.intellij.jupyter.diff.util.JupyterSimpleDiffChangeUi
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diff.DiffBundle
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.EditorNotificationPanel

/**
 * Diff viewer for Jupyter Notebooks.
 * Folding is disabled in this viewer.
 * [postProcessor] adjusts the line fragments of the computed diff.
 * [getStatusTextMessage] also counts output changes when the output diff is enabled in the registry.
 */
class JupyterDiffViewer(context: DiffContext, request: DiffRequest) : SimpleDiffViewer(context, request) {
  /**
   * State shared across calls: filled in computeDifferences while the output flag is on, then read
   * by onAfterRediff and getStatusTextMessage.
   */
  private val myDiffOutputViewer = JupyterDiffOutputViewer()
  private val postProcessor = JupyterMyersDiffPostProcessor()

  init {
    // Set in init so the model is in place before the first computeDifferences call.
    model = JupyterDiffModel(this)

    foldingModel.setEnabled(false)
    aligningViewModeSupported = false
  }

  /**
   * Returns a Runnable that does the UI-side work. The early checkCanceled lets a cancelled rediff
   * stop before any comparison.
   */
  override fun computeDifferences(indicator: ProgressIndicator): Runnable {
    indicator.checkCanceled()

    // data
    val document1 = content1.document
    val document2 = content2.document
    // Immutable snapshots keep the comparison stable if the documents are edited while it runs.
    val text1 = document1.immutableCharSequence
    val text2 = document2.immutableCharSequence

    // diff computation
    var lineFragments = myTextDiffProvider.compare(text1, text2, indicator)
    // The fragments may be null, which the null checks below handle.
    lineFragments = postProcessor.adjustLineFragments(lineFragments, document1, document2)

    if (Registry.`is`("jupyter.diff.viewer.output")) {
      // Output components are read from the editors, so loading runs inside a read action.
      runReadAction {
        myDiffOutputViewer.loadOutputComponents(arrayOf<Editor>(editor1, editor2))
        myDiffOutputViewer.loadOutputKeysDifferences(editor1, editor2)
      }
    }

    // With the flag on, equal text with one changed output gives false. With the flag off, the
    // same input gives true.
    val contentsEqual = if (Registry.`is`("jupyter.diff.viewer.output")) {
      (lineFragments == null || lineFragments.isEmpty()) && StringUtil.equals(text1, text2) && myDiffOutputViewer.isOutputDiffChangesEmpty
    } else {
      (lineFragments == null || lineFragments.isEmpty()) && StringUtil.equals(text1, text2)
    }

    // With null fragments, apply receives no change list at all.
    val destroyChangesRunnable = if (lineFragments == null) {
      apply(null, contentsEqual)
    }
    else {
      val changes = mutableListOf<SimpleDiffChange>()
      for (fragment in lineFragments) {
        // Each change's index is its position in the list, so indices run 0..n-1 in fragment
        // order.
        changes.add(SimpleDiffChange(changes.size, fragment))
      }
      apply(changes, contentsEqual)
    }

    // The changes are applied first, then earlier notifications are cleared so only the
    // equal-contents notice remains.
    return Runnable {
      destroyChangesRunnable.run()
      if (contentsEqual) {
        myPanel.resetNotifications()
        myPanel.addNotification(DiffNotifications.createNotification(
          JupyterBundle.message("jupyter.diff.viewer.contents.equal"), status = EditorNotificationPanel.Status.Info))
      }
    }
  }

  override fun getEditors(): List<EditorEx> {
    val editors = super.getEditors()
    editors.forEach {
      NotebookCellLinesProvider.install(it)
    }
    return editors
  }

  /**
   * Painting and output highlighting run before the base class's after-rediff handling.
   */
  override fun onAfterRediff() {
    editors.forEach {
      JupyterDiffViewerUtils.paintEditor(it)
    }
    if (Registry.`is`("jupyter.diff.viewer.output")) {
      myDiffOutputViewer.highlightChangedOutputs(editor1, editor2)
    }
    super.onAfterRediff()
  }

  override fun getStatusTextMessage(): String {
    if (myTextDiffProvider.isHighlightingDisabled) return DiffBundle.message("diff.highlighting.disabled.text")

    val allChanges = myModel.allChanges
    if (Registry.`is`("jupyter.diff.viewer.output")) {
      // Example: 3 text changes and 2 output changes give 5. Ignored changes count only excluded
      // text changes.
      val totalDifferences = allChanges.size + myDiffOutputViewer.getOutputChangesCount()
      val ignoredChanges = allChanges.count { it.isExcluded }
      return DiffUtil.getStatusText(totalDifferences, ignoredChanges, myModel.isContentsEqual)
    } else {
      val totalDifferences = allChanges.size
      val ignoredChanges = allChanges.count { it.isExcluded }

      return DiffUtil.getStatusText(totalDifferences, ignoredChanges, myModel.isContentsEqual)
    }
  }

  override fun createUi(change: SimpleDiffChange): SimpleDiffChangeUi {
    return JupyterSimpleDiffChangeUi(this, change)
  }
}

/*
 * Shows a side-by-side diff of two notebook documents on top of the simple text diff viewer.
 * computeDifferences compares the texts and reshapes the line fragments with a Myers
 * post-processor. When the registry flag "jupyter.diff.viewer.output" is on, it also loads cell
 * outputs and their differences through the output viewer. It then builds changes for the base
 * class's apply. After each rediff the editors are repainted and changed outputs are highlighted,
 * and the status text adds output changes to the text change count.
 */
package com.intellij.jupyter.diff.util

import com.intellij.diff.DiffContext
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.simple.SimpleDiffChange
import com.intellij.diff.tools.simple.SimpleDiffChangeUi
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.tools.util.DiffNotifications
import com.intellij.diff.util.DiffUtil
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.diff.outputs.JupyterDiffOutputViewer
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diff.DiffBundle
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.EditorNotificationPanel

class JupyterDiffViewer(context: DiffContext, request: DiffRequest) : SimpleDiffViewer(context, request) {

  /**
   * Loaded during computeDifferences, then read by onAfterRediff and getStatusTextMessage, so its
   * state must be filled before those run.
   */
  private val myDiffOutputViewer: JupyterDiffOutputViewer = JupyterDiffOutputViewer()
  private val postProcessor: JupyterMyersDiffPostProcessor = JupyterMyersDiffPostProcessor()

  init {
    // The model is set before any diff is computed; folding and the aligned view mode are switched
    // off for this viewer.
    setModel(JupyterDiffModel(this))
    foldingModel.isEnabled = false
    aligningViewModeSupported = false
  }

  override fun computeDifferences(indicator: ProgressIndicator): Runnable {
    indicator.checkCanceled()

    val document1 = content1.document
    val document2 = content2.document

    val text1 = document1.immutableCharSequence
    val text2 = document2.immutableCharSequence

    val lineFragmentsRaw = myTextDiffProvider.compare(text1, text2, indicator)
    // The fragments may be null; the null branch below passes null to apply instead of building
    // changes.
    val lineFragments = postProcessor.adjustLineFragments(lineFragmentsRaw, document1, document2)

    if (Registry.`is`("jupyter.diff.viewer.output")) {
      // Loading outputs needs read access to the editors, and it must finish before
      // isContentsEqual asks whether output differences are empty.
      runReadAction {
        myDiffOutputViewer.loadOutputComponents(arrayOf<Editor>(editor1, editor2))
        myDiffOutputViewer.loadOutputKeysDifferences(editor1, editor2)
      }
    }

    // Identical source text with differing outputs counts as not equal when the flag is on.
    val isContentsEqual: Boolean =
      if (Registry.`is`("jupyter.diff.viewer.output")) {
        (lineFragments == null || lineFragments.isEmpty()) && StringUtil.equals(text1, text2) && myDiffOutputViewer.isOutputDiffChangesEmpty()
      } else {
        (lineFragments == null || lineFragments.isEmpty()) && StringUtil.equals(text1, text2)
      }

    val runnable =
      if (lineFragments == null) {
        apply(null, isContentsEqual)
      } else {
        val changes = ArrayList<SimpleDiffChange>()
        for (fragment in lineFragments) {
          // Each change gets its position in fragment order as its index: 0, 1, 2 and so on.
          changes.add(SimpleDiffChange(changes.size, fragment))
        }
        apply(changes, isContentsEqual)
      }

    // The base apply result runs first; the info banner then replaces existing notifications only
    // when the contents are equal.
    return Runnable {
      runnable.run()
      if (isContentsEqual) {
        myPanel.resetNotifications()
        myPanel.addNotification(
          DiffNotifications.createNotification(
            JupyterBundle.message("jupyter.diff.viewer.contents.equal"),
            status = EditorNotificationPanel.Status.Info
          )
        )
      }
    }
  }

  override fun onAfterRediff() {
    editors.forEach {
      paintEditor(it)
    }
    if (Registry.`is`("jupyter.diff.viewer.output")) {
      myDiffOutputViewer.highlightChangedOutputs(editor1, editor2)
    }
    super.onAfterRediff()
  }

  override fun getStatusTextMessage(): String {
    if (myTextDiffProvider.isHighlightingDisabled) return DiffBundle.message("diff.highlighting.disabled.text")
    val allChanges: List<SimpleDiffChange> = myModel.allChanges

    return if (Registry.`is`("jupyter.diff.viewer.output")) {
      // For example, 3 text changes plus 2 output changes report 5, while the excluded count comes
      // only from text changes.
      val i: Int = allChanges.size + myDiffOutputViewer.outputChangesCount
      DiffUtil.getStatusText(i, allChanges.count { it.isExcluded }, myModel.isContentsEqual)
    } else {
      DiffUtil.getStatusText(allChanges.size, allChanges.count { it.isExcluded }, myModel.isContentsEqual)
    }
  }

  override fun createUi(change: SimpleDiffChange): SimpleDiffChangeUi = JupyterSimpleDiffChangeUi(this, change)
}

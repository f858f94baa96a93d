/*
 * Two-sided diff viewer for Jupyter documents, built on SimpleDiffViewer with a Jupyter model,
 * change UI and output comparison. computeDifferences diffs immutable snapshots of both documents,
 * passes the fragments through the post-processor, and, when the registry flag is on, loads output
 * data under a read action; it then hands the resulting changes to apply. After the rediff, both
 * gutters are repainted and changed outputs highlighted before the base class finishes. The status
 * text adds output change counts to text change counts under the same flag.
 */
package com.intellij.jupyter.diff.util

import com.intellij.diff.DiffContext
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.simple.SimpleDiffChange
import com.intellij.diff.tools.simple.SimpleDiffChangeUi
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.util.DiffUtil
import com.intellij.jupyter.diff.outputs.JupyterDiffOutputViewer
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diff.DiffBundle
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil

class JupyterDiffViewer(context: DiffContext, request: DiffRequest) : SimpleDiffViewer(context, request) {
  private val myDiffOutputViewer = JupyterDiffOutputViewer()
  private val postProcessor = JupyterMyersDiffPostProcessor()

  init {
    // The Jupyter model is installed before any rediff, and folding and the aligned view mode are
    // switched off for this viewer.
    model = JupyterDiffModel(this)
    foldingModel.isEnabled = false
    aligningViewModeSupported = false
  }

  override fun onAfterRediff() {
    for (editor in editors) {
      paintEditor(editor)
    }

    // Highlighting uses the output data that computeDifferences loaded under the same registry
    // flag.
    if (Registry.`is`("jupyter.diff.viewer.output")) {
      myDiffOutputViewer.highlightChangedOutputs(editor1, editor2)
    }

    // The base call runs last, so the gutter and output highlights are already in place when the
    // base class finishes.
    super.onAfterRediff()
  }

  override fun computeDifferences(indicator: ProgressIndicator): Runnable {
    indicator.checkCanceled()
    val document1 = content1.document
    val document2 = content2.document
    val text1 = document1.immutableCharSequence
    val text2 = document2.immutableCharSequence

    // Post-processing runs on the raw fragments and reads both documents before any
    // SimpleDiffChange is built.
    val lineFragments = myTextDiffProvider.compare(text1, text2, indicator)
      .let { postProcessor.adjustLineFragments(it, document1, document2) }

    if (
      Registry.`is`("jupyter.diff.viewer.output")
    ) {
      runReadAction {
        arrayOf<Editor>(editor1, editor2).let {
          myDiffOutputViewer.loadOutputComponents(it)
          myDiffOutputViewer.loadOutputKeysDifferences(editor1, editor2)
        }
      }
    }

    // Contents are equal only with no fragments and identical text, plus no output changes when
    // the flag is on; identical cell text with one changed output gives false.
    val isEqualContents = if (Registry.`is`("jupyter.diff.viewer.output")) {
      lineFragments.isNullOrEmpty() && StringUtil.equals(text1, text2)
        && myDiffOutputViewer.isOutputDiffChangesEmpty
    }
    else lineFragments.isNullOrEmpty() && StringUtil.equals(text1, text2)

    // A null fragment list goes to apply as null, not as an empty change list.
    return if (lineFragments == null) {
      apply(null, isEqualContents)
    }
    else {
      val changes = ArrayList<SimpleDiffChange>()
      for (fragment in lineFragments) {
        // Each change takes its list position as its index, so indices run from 0 upward in
        // fragment order.
        val change = SimpleDiffChange(changes.size, fragment)
        changes.add(change)
      }
      apply(changes, isEqualContents)
    }
  }

  override fun getStatusTextMessage(): String {
    if (myTextDiffProvider.isHighlightingDisabled) {
      return DiffBundle.message("diff.highlighting.disabled.text")
    }

    val changes: List<SimpleDiffChange> = myModel.getAllChanges()
    val excludedCount = changes.count { it.isExcluded }
    val equalContents = myModel.isContentsEqual
    if (Registry.`is`("jupyter.diff.viewer.output")) {
      // Output changes add to the total but never to the excluded count; 3 text changes with 1
      // excluded plus 2 output changes report 5 changes and 1 excluded.
      val outputsModIncluded: Int = myDiffOutputViewer.getOutputChangesCount()
      val count = changes.size + outputsModIncluded
      return DiffUtil.getStatusText(count, excludedCount, equalContents)
    }
    else return DiffUtil.getStatusText(changes.size, excludedCount, equalContents)
  }

  override fun createUi(change: SimpleDiffChange): SimpleDiffChangeUi {
    return JupyterSimpleDiffChangeUi(this, change)
  }
}

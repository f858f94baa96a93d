/*
 * Three-side viewer for Jupyter documents with folding turned off. performRediff compares the
 * three document snapshots and, when the registry flag is on, loads output data under a read
 * action. It then builds folding state from the fragments and returns the apply runnable. A diff
 * that is too big, or any other failure, becomes a notification, while cancellation propagates.
 * After the rediff, every gutter is repainted and changed outputs are highlighted across all three
 * editors.
 */
package com.intellij.jupyter.diff.util

import com.intellij.diff.DiffContext
import com.intellij.diff.comparison.DiffTooBigException
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.simple.SimpleThreesideDiffViewer
import com.intellij.diff.tools.util.DiffNotifications
import com.intellij.jupyter.diff.outputs.JupyterDiffOutputViewer
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.registry.Registry

class JupyterThreeSideDiffViewer(context: DiffContext, request: DiffRequest) : SimpleThreesideDiffViewer(context, request) {
  private val myDiffOutputViewer = JupyterDiffOutputViewer()

  init {
    myFoldingModel.isEnabled = false
  }

  override fun onAfterRediff() {
    for (editor in editors) {
      paintEditor(editor)
    }

    myDiffOutputViewer.highlightChangedOutputs(editors[0], editors[1], editors[2])

    super.onAfterRediff()
  }

  override fun performRediff(indicator: ProgressIndicator): Runnable {
    try {
      indicator.checkCanceled()

      // The texts keep the viewer's content order, so indexes 0, 1 and 2 line up with
      // editors[0..2] below.
      val texts = contents.map { it.getDocument().getImmutableCharSequence() }
      val fragments = myTextDiffProvider.compare(texts[0], texts[1], texts[2], indicator)
      if (Registry.`is`("jupyter.diff.viewer.output")) {
        runReadAction {
          arrayOf<Editor>(editors[0], editors[1], editors[2]).let {
            myDiffOutputViewer.loadOutputComponents(it)
            myDiffOutputViewer.loadOutputKeysDifferences(editors[0], editors[1], editors[2])
          }
        }
      }

      val foldingState = myFoldingModel.createState(fragments, foldingModelSettings)

      return apply(fragments, foldingState)
    }
    catch (ignore: DiffTooBigException) {
      return applyNotification(DiffNotifications.createDiffTooBig())
    }
    catch (e: ProcessCanceledException) {
      // Rethrowing here keeps cancellation out of the Throwable branch, so it is neither logged
      // nor shown as an error.
      throw e
    }
    catch (e: Throwable) {
      // Any other failure is logged and replaced by an error notification, so the viewer still
      // gets a runnable to apply.
      LOG.error(e)
      return applyNotification(DiffNotifications.createError())
    }
  }
}

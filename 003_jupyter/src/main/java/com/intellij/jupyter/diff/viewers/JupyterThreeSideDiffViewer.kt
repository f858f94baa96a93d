/*
 * Gives the three-way counterpart for notebooks on top of SimpleThreesideDiffViewer. performRediff
 * compares the three document snapshots in content order and loads output data when
 * "jupyter.diff.viewer.output" is on. It then builds folding state and applies the fragments. A
 * diff that is too big, or any other failure, becomes a notification instead of changes.
 * onAfterRediff paints every editor and asks myDiffOutputViewer to highlight changed outputs for
 * editors 0, 1 and 2.
 */
package com.intellij.jupyter.diff.viewers

import com.intellij.diff.DiffContext
import com.intellij.diff.comparison.DiffTooBigException
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.simple.SimpleThreesideDiffViewer
import com.intellij.diff.tools.util.DiffNotifications
import com.intellij.jupyter.diff.outputs.JupyterDiffOutputViewer
import com.intellij.jupyter.diff.util.JupyterDiffViewerUtils
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.registry.Registry

class JupyterThreeSideDiffViewer(context: DiffContext, request: DiffRequest) : SimpleThreesideDiffViewer(context, request) {
  /**
   * Filled during performRediff under the registry flag and read in onAfterRediff.
   */
  private val myDiffOutputViewer = JupyterDiffOutputViewer()

  init {
    // Folding is turned off, yet a folding state is still created and passed to apply below.
    myFoldingModel.setEnabled(false)
  }

  override fun performRediff(indicator: ProgressIndicator): Runnable {
    try {
      indicator.checkCanceled()
      val contents = contents

      // data
      val sequences = contents.map { it.document.immutableCharSequence }

      // diff computation
      val lineFragments = myTextDiffProvider.compare(sequences[0], sequences[1], sequences[2], indicator)

      if (Registry.`is`("jupyter.diff.viewer.output")) {
        runReadAction {
          myDiffOutputViewer.loadOutputComponents(arrayOf<Editor>(editors[0], editors[1], editors[2]))
          myDiffOutputViewer.loadOutputKeysDifferences(editors[0], editors[1], editors[2])
        }
      }

      val fragment = myFoldingModel.createState(lineFragments, foldingModelSettings)
      return apply(lineFragments, fragment)
    }
    catch (e: DiffTooBigException) {
      // A diff too large to compute shows a notification instead of change markers.
      return applyNotification(DiffNotifications.createDiffTooBig())
    }
    catch (e: ProcessCanceledException) {
      // Cancellation is rethrown so the Throwable branch below does not log it as an error.
      throw e
    }
    catch (e: Throwable) {
      // Other failures are logged and then shown as an error notification.
      LOG.error(e)
      return applyNotification(DiffNotifications.createError())
    }
  }

  override fun getEditors(): List<EditorEx> {
    val editors = super.getEditors()
    editors.forEach {
      NotebookCellLinesProvider.install(it)
    }
    return editors
  }

  override fun onAfterRediff() {
    editors.forEach {
      JupyterDiffViewerUtils.paintEditor(it)
    }
    // Runs without checking the registry flag, on whatever the output viewer holds.
    myDiffOutputViewer.highlightChangedOutputs(editors[0], editors[1], editors[2])
    super.onAfterRediff()
  }
}

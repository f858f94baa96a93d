/*
 * Viewer for content that exists on one side only; after rediff it repaints the gutter and
 * highlights outputs as inserted or deleted, then lets the base class finish.
 */
package com.intellij.jupyter.diff.util

import com.intellij.diff.DiffContext
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.simple.SimpleOnesideDiffViewer
import com.intellij.diff.util.TextDiffType
import com.intellij.jupyter.diff.outputs.JupyterDiffOutputViewer

class JupyterOneSideDiffViewer(context: DiffContext, request: DiffRequest) : SimpleOnesideDiffViewer(context, request) {
  private val myDiffOutputViewer = JupyterDiffOutputViewer()

  override fun onAfterRediff() {
    paintEditor(editor)

    // The left side maps to DELETED and the right side to INSERTED, so the two branches cover both
    // results.
    when (side.select(TextDiffType.DELETED, TextDiffType.INSERTED)) {
      TextDiffType.INSERTED -> myDiffOutputViewer.highlightOutputsInsert(editor)
      TextDiffType.DELETED -> myDiffOutputViewer.highlightOutputsDelete(editor)
    }

    super.onAfterRediff()
  }
}

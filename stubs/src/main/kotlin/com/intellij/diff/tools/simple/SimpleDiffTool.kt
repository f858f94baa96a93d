// Stand-in for the host's side-by-side diff tool.
package com.intellij.diff.tools.simple

import com.intellij.diff.DiffContext
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.requests.DiffRequest

object SimpleDiffTool : FrameDiffTool {
  override fun getName(): String = "Side-by-side viewer"

  override fun canShow(context: DiffContext, request: DiffRequest): Boolean = SimpleDiffViewer.canShowRequest(context, request)

  override fun createComponent(context: DiffContext, request: DiffRequest): FrameDiffTool.DiffViewer = SimpleDiffViewer(context, request)
}

/*
 * Decides whether a content diff request can be shown as a Jupyter notebook diff, and builds the
 * viewer for it. It takes over from the unified and simple text diff tools. The Registry flag, the
 * number of sides and their content types gate `canShow`. `createComponent` first rewrites the
 * request's contents through `RequestSubstitutors`, then picks a one-, two- or three-side Jupyter
 * viewer by how many sides the original request has.
 */
package com.intellij.jupyter.diff.extensions

import com.intellij.diff.DiffContext
import com.intellij.diff.DiffTool
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.SuppressiveDiffTool
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.contents.EmptyContent
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffTool
import com.intellij.diff.tools.simple.SimpleDiffTool
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.tools.simple.SimpleOnesideDiffViewer
import com.intellij.diff.tools.simple.SimpleThreesideDiffViewer
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.diff.util.JupyterDiffViewers
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.util.registry.Registry

class JupyterDiffTool : FrameDiffTool, SuppressiveDiffTool {
  /**
   * While this tool is available for a request, the unified and simple text tools are hidden from
   * the diff tool choice.
   */
  override fun getSuppressedTools(): List<Class<out DiffTool>> = mutableListOf(UnifiedDiffTool::class.java, SimpleDiffTool::class.java)
  override fun getName() = JupyterBundle.message("jupyter.diff.viewer")

  override fun canShow(context: DiffContext, request: DiffRequest): Boolean {
    if (request !is ContentDiffRequest) return false
    if (!isEnabled()) return false

    val contents = request.contents
    if (contents.size !in 1..3) return false
    // `&&` binds tighter than `||`, so each side must be either a document of Jupyter file type or
    // an empty content.
    if (!contents.all { it is DocumentContent && it.contentType is JupyterFileType || it is EmptyContent }) return false

    // A request whose sides are all empty has nothing to render, so it is rejected.
    return !contents.all { it is EmptyContent }
  }

  private fun isEnabled() = Registry.`is`("jupyter.diff.viewer")

  override fun createComponent(context: DiffContext, request: DiffRequest): FrameDiffTool.DiffViewer {
    // If any side cannot be turned into a notebook, the request is shown by the plain simple diff
    // viewer instead.
    val newRequest = RequestSubstitutors.substituteDiffRequest(context, request) ?: return SimpleDiffTool.createComponent(context, request)

    return when {
      // The simple viewers' checks run on the original request, and the one-side case is tested
      // first. For example, an empty side paired with a notebook side is checked as one-sided
      // before the two-side viewer is tried.
      SimpleOnesideDiffViewer.canShowRequest(context, request) -> JupyterDiffViewers.oneSide(context, newRequest)
      SimpleDiffViewer.canShowRequest(context, request) -> JupyterDiffViewers.twoSide(context, newRequest)
      SimpleThreesideDiffViewer.canShowRequest(context, request) -> JupyterDiffViewers.threeSide(context, newRequest)
      else -> throw IllegalArgumentException(request.toString())
    }
  }
}

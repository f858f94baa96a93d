/*
 * Holds factory functions that build the one-, two- and three-side Jupyter viewers from a diff
 * context and request, and a private constructor leaves the companion as the only way to get them.
 */
package com.intellij.jupyter.diff.util

import com.intellij.diff.DiffContext
import com.intellij.diff.requests.DiffRequest

class JupyterDiffViewers private constructor() {
  companion object {
    fun oneSide(context: DiffContext, request: DiffRequest): JupyterOneSideDiffViewer {
      return JupyterOneSideDiffViewer(context, request)
    }

    fun twoSide(context: DiffContext, request: DiffRequest): JupyterDiffViewer {
      return JupyterDiffViewer(context, request)
    }
    fun threeSide(context: DiffContext, request: DiffRequest): JupyterThreeSideDiffViewer {
      return JupyterThreeSideDiffViewer(context, request)
    }
  }
}

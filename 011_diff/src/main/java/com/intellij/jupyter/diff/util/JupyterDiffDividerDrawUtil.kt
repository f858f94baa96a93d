package com.intellij.jupyter.diff.util

import com.intellij.diff.util.TextDiffType

object JupyterDiffDividerDrawUtil {
  /**
   * Something that paints the divider between the two editors of a diff: it hands each change's
   * line ranges to the handler, in order, until the handler returns false.
   */
  interface JupyterDividerPaintable {
    fun process(handler: Handler)

    interface Handler {
      fun processExcludable(startLine1: Int, endLine1: Int, startLine2: Int, endLine2: Int, type: TextDiffType,
                            excluded: Boolean, skipped: Boolean): Boolean

      fun processAligned(startLine1: Int, endLine1: Int, startLine2: Int, endLine2: Int, type: TextDiffType): Boolean
    }
  }
}

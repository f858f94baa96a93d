package com.intellij.jupyter.diff.util

import com.intellij.diff.tools.simple.SimpleDiffModel
import com.intellij.diff.tools.simple.SimpleDiffViewer

/**
 * Change model of the notebook diff viewer. Its changes are shown by [JupyterSimpleDiffChangeUi], so it
 * also paints the divider between the editors through them.
 */
class JupyterDiffModel(viewer: SimpleDiffViewer) : SimpleDiffModel(viewer), JupyterDiffDividerDrawUtil.JupyterDividerPaintable {
  override fun process(handler: JupyterDiffDividerDrawUtil.JupyterDividerPaintable.Handler) {
    for (ui in changeUis) {
      // A false return from drawDivider stops the pass. Change UIs of other types are skipped.
      if (ui is JupyterSimpleDiffChangeUi && !ui.drawDivider(handler)) return
    }
  }
}

/*
 * A one-method object that forwards to this package's top-level paintEditor function.
 */
package com.intellij.jupyter.diff.util

import com.intellij.openapi.editor.ex.EditorEx

object JupyterDiffViewerUtils {
  /** See [com.intellij.jupyter.diff.util.paintEditor]. */
  fun paintEditor(editor: EditorEx) = com.intellij.jupyter.diff.util.paintEditor(editor)
}

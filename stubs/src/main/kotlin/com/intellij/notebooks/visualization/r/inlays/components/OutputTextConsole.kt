// Stand-in for the host's setup of a console editor that shows a cell's text output inside a notebook editor.
package com.intellij.notebooks.visualization.r.inlays.components

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx

/** Plain output look: no line numbers, no extra page below the text, long lines wrapped. */
@Suppress("UNUSED_PARAMETER")
fun initOutputTextConsole(editor: Editor, consoleEditor: EditorEx, extraLines: Int) {
  consoleEditor.settings.isLineNumbersShown = false
  consoleEditor.settings.isAdditionalPageAtBottom = false
  consoleEditor.settings.isUseSoftWraps = true
}

package com.intellij.jupyter.core.editor

import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.util.IJSwingUtilities
import com.intellij.util.SlowOperations

/**
 * Listens for global color scheme changes and resets [EditorColors.RIGHT_MARGIN_COLOR] of notebook editors,
 * so it is recalculated from the scheme.
 */
internal class NotebookEditorColorsListener : EditorColorsListener {
  override fun globalSchemeChange(scheme: EditorColorsScheme?) {
    for (editor in EditorFactory.getInstance().allEditors) {
      // The notebook check is allowed here as a known slow operation.
      if (SlowOperations.knownIssue("PY-79271").use { editor.isNotebook() }) {
        // Clearing the color drops the editor's own value so it is taken from the new scheme. The
        // tree UI update then repaints the editor with it.
        editor.colorsScheme.setColor(EditorColors.RIGHT_MARGIN_COLOR, null)
        IJSwingUtilities.updateComponentTreeUI(editor.contentComponent)
      }
    }
  }
}

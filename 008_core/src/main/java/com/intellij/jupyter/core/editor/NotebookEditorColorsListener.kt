package com.intellij.jupyter.core.editor

import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.util.IJSwingUtilities

/**
 * Runs on every global scheme change. It touches only notebook editors; other editors keep their
 * stored right margin color.
 */
internal class NotebookEditorColorsListener : EditorColorsListener {
  override fun globalSchemeChange(scheme: EditorColorsScheme?) {
    for (editor in EditorFactory.getInstance().allEditors) {
      if (editor.isNotebook) {
        val schemeForCurrentUI = editor.colorsScheme

        /*
         * Reset the right margin color stored in the editor's scheme,
         * so that the value from the current colors scheme is used after a theme change.
         */
        schemeForCurrentUI.setColor(EditorColors.RIGHT_MARGIN_COLOR, null)

        /*
         * Propagate the right margin color update to the editor component tree right away.
         */
        IJSwingUtilities.updateComponentTreeUI(editor.contentComponent)
      }
    }
  }
}

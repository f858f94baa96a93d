/*
 * Picks the notebook appearance for an editor: none for non-Jupyter editors and the default
 * appearance for most Jupyter editors.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.notebooks.ui.editor.DefaultNotebookEditorAppearance
import com.intellij.notebooks.ui.editor.NewUINotebookDiffEditorAppearance
import com.intellij.notebooks.ui.visualization.NotebookEditorAppearance
import com.intellij.notebooks.visualization.NotebookEditorAppearanceProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.ui.NewUiValue

class JupyterNotebookEditorAppearanceProvider : NotebookEditorAppearanceProvider {
  override fun create(editor: Editor): NotebookEditorAppearance? {
    if (!editor.isJupyter) return null
    // The diff appearance is used only when the new UI is enabled and the editor is a diff editor.
    return if (NewUiValue.isEnabled() && editor.editorKind == EditorKind.DIFF) NewUINotebookDiffEditorAppearance(editor)
    else DefaultNotebookEditorAppearance(editor)
  }
}

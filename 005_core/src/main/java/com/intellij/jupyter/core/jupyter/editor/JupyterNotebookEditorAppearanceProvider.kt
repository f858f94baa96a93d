/*
 * Gives Jupyter editors the default notebook appearance and returns null for any other editor, so
 * this provider only styles Jupyter notebooks.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.ui.editor.DefaultNotebookEditorAppearance
import com.intellij.notebooks.ui.visualization.NotebookEditorAppearance
import com.intellij.notebooks.visualization.NotebookEditorAppearanceProvider
import com.intellij.openapi.editor.Editor

class JupyterNotebookEditorAppearanceProvider : NotebookEditorAppearanceProvider {
  override fun create(editor: Editor): NotebookEditorAppearance? {
    if (editor.isJupyter) {
      return DefaultNotebookEditorAppearance(editor)
    }
    return null
  }
}

// Stand-in for the host's extension that gives an editor its notebook appearance.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.ui.visualization.NotebookEditorAppearance
import com.intellij.openapi.editor.Editor

interface NotebookEditorAppearanceProvider {
  fun create(editor: Editor): NotebookEditorAppearance?
}

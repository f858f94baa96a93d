// Stand-in for the host's hook run on each notebook editor's model once it is built.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.visualization.ui.EditorNotebook

interface EditorNotebookPostprocessor {
  fun postprocess(editorNotebook: EditorNotebook)
}

/*
 * Extension point through which registered implementations act on a notebook's text editor when it
 * is created, receiving the project, the editor and the backing notebook file.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project

interface JupyterEditorCustomizer {
  fun onEditorCreated(project: Project, textEditor: TextEditor, virtualFile: BackedNotebookVirtualFile)

  companion object {
    val EP: ExtensionPointName<JupyterEditorCustomizer> =
      ExtensionPointName("com.intellij.jupyter.core.jupyter.editorCustomizer")
  }
}

/*
 * When a notebook editor is created, installs the inline variable service on it; editors without a
 * notebook file are ignored.
 */
package com.intellij.jupyter.py.editor

import com.intellij.jupyter.core.editor.NotebookEditorCreatedCallback
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.py.variables.inline.JupyterInlineService
import com.intellij.openapi.editor.Editor

internal class JupyterInlineServiceInstaller: NotebookEditorCreatedCallback {
  override fun editorCreated(editor: Editor) {
    val notebookFile = editor.notebookFileOrNull ?: return
    JupyterInlineService.install(editor, notebookFile)
  }
}

/*
 * When a notebook editor is created, restarts code analysis on the EDT for the Jupyter-language
 * PSI of its backing file, so highlighting is recomputed. A missing project, notebook file,
 * backing file or PSI ends the work silently. So does a notebook whose language is not the Python
 * dialect.
 */
package com.intellij.jupyter.py.editor

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.NotebookEditorCreatedCallback
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.psi.impl.PsiManagerEx

class NotebookHighlightsRefresher : NotebookEditorCreatedCallback {
  override fun editorCreated(editor: Editor) {
    launchEdt { writeIntentReadAction { refreshHighlight(editor) } }
  }

  private fun refreshHighlight(notebookEditor: Editor) {
    val project = notebookEditor.project ?: return
    val notebookVirtualFile: BackedNotebookVirtualFile = notebookEditor.getNotebookFileOrNull() ?: return
    val file = notebookVirtualFile.file ?: return
    if (notebookVirtualFile.notebookOrNull?.language != JupyterPyDialect) return
    val psi = PsiManagerEx.getInstance(project).findViewProvider(file)?.getPsi(JupyterLanguage) ?: return
    // Only this one PSI file is restarted, not the whole project.
    DaemonCodeAnalyzer.getInstance(project).restart(psi, this)
  }
}

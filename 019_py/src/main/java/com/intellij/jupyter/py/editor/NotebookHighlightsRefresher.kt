/*
 * Once a notebook editor is created, restarts code analysis of the notebook's Jupyter-language PSI
 * so its highlighting is recomputed, but only for Python-dialect notebooks. editorCreated
 * schedules the work on the EDT inside a write-intent read action, and refreshHighlight resolves
 * the project, notebook file, view provider and PSI in turn, stopping quietly at the first missing
 * piece.
 */
package com.intellij.jupyter.py.editor

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.jupyter.core.editor.NotebookEditorCreatedCallback
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.psi.impl.PsiManagerEx

class NotebookHighlightsRefresher : NotebookEditorCreatedCallback {
  override fun editorCreated(editor: Editor) {
    launchEdt {
      writeIntentReadAction {
        refreshHighlight(editor)
      }
    }
  }

  private fun refreshHighlight(notebookEditor: Editor) {
    val project = notebookEditor.project ?: return
    val notebookVirtualFile = notebookEditor.notebookFileOrNull ?: return
    val file = notebookVirtualFile.file ?: return
    val notebook = notebookVirtualFile.notebookOrNull
    // Notebooks in other dialects, and notebooks that cannot be loaded, are left alone.
    if (notebook?.language != JupyterPyDialect) return

    val provider = PsiManagerEx.getInstance(project).findViewProvider(file) ?: return
    val psi = provider.getPsi(JupyterLanguage) ?: return
    DaemonCodeAnalyzer.getInstance(project).restart(psi)
  }
}

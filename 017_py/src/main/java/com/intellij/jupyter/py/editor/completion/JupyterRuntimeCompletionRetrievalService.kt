/*
 * Decides whether Python runtime completion may be offered in a notebook: only files of the
 * Jupyter file type that resolve to a backed notebook file qualify, and they are refused while
 * that notebook is under the debugger.
 */
package com.intellij.jupyter.py.editor.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.project.Project
import com.jetbrains.python.codeInsight.completion.PyRuntimeCompletionRetrievalService

class JupyterRuntimeCompletionRetrievalService(val project: Project) : PyRuntimeCompletionRetrievalService {
  @Suppress("UnstableApiUsage")
  override fun canComplete(parameters: CompletionParameters): Boolean {
    return when (parameters.originalFile.virtualFile.fileType) {
      is JupyterFileType -> {
        // When no backed notebook file results, completion is refused.
        val vf = getVirtualFile(parameters) ?: return false
        if (JupyterDebugger.isUnderDebugger(project, vf)) {
          false
        }
        else {
          true
        }
      }
      else -> false
    }
  }

  private fun getVirtualFile(parameters: CompletionParameters) = parameters.originalFile.virtualFile?.let(BackedNotebookVirtualFile::takeIfBacked)
}

/*
 * Lets Python runtime completion run only for Jupyter-typed files that resolve to a backed
 * notebook file, and never while that notebook is under the debugger.
 */
package com.intellij.jupyter.py.editor.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.project.Project
import com.jetbrains.python.codeInsight.completion.PyRuntimeCompletionRetrievalService

open class DsRuntimeCompletionRetrievalService(
  val project: Project,
) : PyRuntimeCompletionRetrievalService {
  /**
   * Returns null when the original file has no virtual file or when takeIfBacked does not accept
   * it.
   */
  private fun getVirtualFile(parameters: CompletionParameters): BackedNotebookVirtualFile? {
    return parameters.originalFile.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }
  }

  override fun canComplete(parameters: CompletionParameters): Boolean {
    if (parameters.originalFile.virtualFile?.fileType is JupyterFileType) {
      // A Jupyter-typed file that is not backed yields false, so runtime completion is skipped for
      // it.
      val virtualFile = getVirtualFile(parameters)
                        ?: return false

      // A notebook being debugged is refused here.
      if (JupyterDebugger.isUnderDebugger(project, virtualFile))
        return false

      return true // TODO: a better check?
    }
    return false
  }
}

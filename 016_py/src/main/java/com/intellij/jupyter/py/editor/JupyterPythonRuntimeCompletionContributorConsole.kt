/*
 * Provides runtime completion for a Jupyter console by mapping the console's virtual file back to
 * its notebook file through the console service. All other completion behaviour is inherited.
 */
package com.intellij.jupyter.py.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.openapi.components.service
import com.intellij.psi.PsiFile

class JupyterPythonRuntimeCompletionContributorConsole : JupyterPythonRuntimeCompletionContributor() {
  override fun getVirtualFile(psiFile: PsiFile): BackedNotebookVirtualFile? {
    return service<JupyterConsoleService>().getOriginalNotebookFileByConsoleVirtualFile(psiFile.virtualFile)
  }
}

/*
 * Connects kernel variable values with the notebook's Python PSI. callJupyterInlineCallback runs
 * inside a read action, resolves the PSI for the notebook's origin file, and hands the values to
 * the inline callback only when that PSI is a ScopeOwner. getPythonJupyterPsiFile must be called
 * with read access held, and returns null for a disposed project or a file with no Jupyter
 * counterpart.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.jupyter.py.variables.inline.JupyterInlineCallback
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner

object PythonVariablesUtil {
  fun callJupyterInlineCallback(
    project: Project,
    notebookFile: BackedNotebookVirtualFile,
    values: XValueChildrenList,
    frameVarsCallback: JupyterInlineCallback,
  ) {
    ApplicationManager.getApplication().runReadAction {
      val pythonJupyterPsiFile = getPythonJupyterPsiFile(project, notebookFile.originFile) as? ScopeOwner ?: return@runReadAction
      frameVarsCallback.frameChanged(values, pythonJupyterPsiFile)
    }
  }

  fun getPythonJupyterPsiFile(project: Project, originalFile: VirtualFile): PsiFile? {
    ThreadingAssertions.assertReadAccess()
    if (project.isDisposed) return null
    val jupyterVirtualFile = JupyterHelper.getJupyterVirtualFileByOriginalVirtualFile(originalFile) ?: return null

    // Picks the JupyterPyDialect root from the view provider, so only the Python view of the
    // notebook is returned.
    return PsiManager.getInstance(project).findViewProvider(jupyterVirtualFile.file)?.getPsi(JupyterPyDialect)
  }
}

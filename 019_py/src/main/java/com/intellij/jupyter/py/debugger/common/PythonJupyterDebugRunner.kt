/*
 * Picks the Jupyter debug runner for Python notebooks and checks whether a notebook can use it.
 * The check needs a local file, a non-remote SDK and the Python notebook dialect.
 */
package com.intellij.jupyter.py.debugger.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugRunnerProvider
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.jupyter.py.debugger.JupyterDebugRunner
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.PythonSdkUtil

class PythonJupyterDebugRunner : JupyterDebugRunnerProvider {
  override fun getDebugRunner(
    project: Project,
    virtualFile: BackedNotebookVirtualFile,
  ): NotebookDebugRunner {
    // The same shared instance comes back whatever project or file is passed.
    return JupyterDebugRunner.getInstance()
  }

  /**
   * All three conditions must hold. A notebook stored off the local file system, a remote SDK, or
   * another notebook language each make the result false.
   */
  fun isSuitable(sdk: Sdk?, virtualFile: BackedNotebookVirtualFile): Boolean {
    return virtualFile.file.isInLocalFileSystem
           && !PythonSdkUtil.isRemote(sdk)
           && virtualFile.notebook.language == JupyterPyDialect
  }
}

/*
 * Supplies the Python notebook debug runner, accepting a notebook only when its backing file is
 * local, its SDK is not remote and its language is the Python dialect.
 */
package com.intellij.jupyter.py.debugger.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugRunnerProvider
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.jupyter.py.debugger.JupyterDebugRunner
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.legacy.PythonSdkUtil

internal class PythonJupyterDebugRunner : JupyterDebugRunnerProvider {
  override fun isSuitable(sdk: Sdk?, virtualFile: BackedNotebookVirtualFile): Boolean {
    // All three checks must hold, so a remote SDK rules out a local file.
    return virtualFile.file.isInLocalFileSystem &&
           !PythonSdkUtil.isRemote(sdk) &&
           virtualFile.notebook.language == JupyterPyDialect
  }

  override fun getDebugRunner(project: Project, virtualFile: BackedNotebookVirtualFile): NotebookDebugRunner {
    // The project and file are not used; any suitable notebook gets the runner from
    // JupyterDebugRunner.getInstance.
    return JupyterDebugRunner.getInstance()
  }
}

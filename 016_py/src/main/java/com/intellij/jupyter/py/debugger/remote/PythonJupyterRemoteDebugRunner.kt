/*
 * Supplies the remote debug runner for Python notebooks. isSuitable checks whether the notebook is
 * remote, either through its file or its SDK, and whether it uses the Python dialect.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugRunnerProvider
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.legacy.PythonSdkUtil

class PythonJupyterRemoteDebugRunner : JupyterDebugRunnerProvider{
  fun isSuitable(sdk: Sdk?, virtualFile: BackedNotebookVirtualFile): Boolean {
    // For example, a local notebook on a remote SDK in JupyterPyDialect is suitable, but a remote
    // notebook in any other language is not.
    return (virtualFile.originFile is JupyterRemoteVirtualFile || PythonSdkUtil.isRemote(sdk)) && virtualFile.notebook.language == JupyterPyDialect
  }

  /**
   * The arguments are ignored and the shared singleton is always returned.
   */
  override fun getDebugRunner(project: Project, virtualFile: BackedNotebookVirtualFile): JupyterRemoteDebugRunner {
    return JupyterRemoteDebugRunner.getInstance()
  }
}

package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugRunnerProvider
import com.intellij.jupyter.core.jupyter.debugger.common.NotebookDebugRunner
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.PythonSdkUtil

class PythonJupyterRemoteDebugRunner : JupyterDebugRunnerProvider {
  /**
   * This functionality is enabled only if
   *   - the language of the notebook is Python
   *   - the notebook is backed by a remote file or the SDK is remote
   */
  override fun isSuitable(sdk: Sdk?, virtualFile: BackedNotebookVirtualFile) =
    (virtualFile.originFile is JupyterRemoteVirtualFile || PythonSdkUtil.isRemote(sdk)) &&
    virtualFile.notebook.language == JupyterPyDialect

  /**
   * Returns one shared runner regardless of project or file; suitability is checked separately by
   * isSuitable.
   */
  override fun getDebugRunner(project: Project, virtualFile: BackedNotebookVirtualFile): NotebookDebugRunner
    = JupyterRemoteDebugRunner.getInstance()
}

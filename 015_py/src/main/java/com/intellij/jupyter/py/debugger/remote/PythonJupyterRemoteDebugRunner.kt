/*
 * Offers the shared JupyterRemoteDebugRunner for Python notebooks that are remote, either by
 * origin file or by SDK.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugRunnerProvider
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.PythonSdkUtil

class PythonJupyterRemoteDebugRunner : JupyterDebugRunnerProvider {
  /**
   * Project and file are ignored; every call returns the same instance.
   */
  override fun getDebugRunner(project: Project, virtualFile: BackedNotebookVirtualFile): JupyterRemoteDebugRunner {
    return JupyterRemoteDebugRunner.instance
  }

  override fun isSuitable(sdk: Sdk?, virtualFile: BackedNotebookVirtualFile): Boolean {
    // Both conditions must hold. A local notebook run with a local SDK fails the first test. A
    // remote notebook whose language is not JupyterPyDialect fails the second test.
    return (virtualFile.originFile is JupyterRemoteVirtualFile || PythonSdkUtil.isRemote(sdk))
           && virtualFile.notebook.language == JupyterPyDialect
  }
}

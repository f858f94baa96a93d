/*
 * Lets registered extensions rewrite a cell's source before it runs. The companion passes the
 * source through every registered modifier in list order, and each modifier receives the previous
 * one's result.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface PreExecutionSourceModifier {
  /**
   * Returns a non-null value to replace source or null to leave the source as is.
   */
  fun amendSource(project: Project, sessionId: JupyterNotebookSessionId, kernelSpec: JupyterKernelSpec, source: String): String?

  companion object {
    val EP_NAME = ExtensionPointName.create<PreExecutionSourceModifier>("com.intellij.jupyter.core.jupyter.connections.execution.preExecutionSourceModifier")

    fun amendSource(project: Project, sessionId: JupyterNotebookSessionId, kernelSpec: JupyterKernelSpec, source: String): String {
      // A null result keeps the running value. For example, if modifier A returns null and
      // modifier B returns "x", the result is "x". With no extensions, the source comes back
      // unchanged.
      return EP_NAME.extensionList.fold(source) { newSourceAcc, modifier ->
        modifier.amendSource(project, sessionId, kernelSpec, newSourceAcc) ?: newSourceAcc
      }
    }
  }
}

/*
 * Lets plugins rewrite cell source before it runs by chaining the registered modifiers in
 * extension-list order, so each one sees the previous one's output.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface PreExecutionSourceModifier {
  companion object {
    val EP_NAME: ExtensionPointName<PreExecutionSourceModifier> =
      ExtensionPointName.create<PreExecutionSourceModifier>("com.intellij.jupyter.core.jupyter.connections.execution.preExecutionSourceModifier")

    fun amendSource(project: Project, sessionId: JupyterNotebookSessionId, kernelSpec: JupyterKernelSpec, source: String): String {
      // Fold over the extensions in list order; a null from a modifier keeps the accumulated text,
      // so with no extensions registered the input comes back unchanged.
      return EP_NAME.extensionList.fold(source) { acc, modifier ->
        modifier.amendSource(project, sessionId, kernelSpec, acc) ?: acc
      }
    }
  }

  /**
   * Return null to leave the source as it is.
   */
  fun amendSource(project: Project, sessionId: JupyterNotebookSessionId, kernelSpec: JupyterKernelSpec, source: String): String?
}

/*
 * Lets registered extensions rewrite a cell's source before it is sent to the kernel. The
 * companion's amendSource passes the source through each registered modifier in extension-list
 * order, each one receiving the result of the one before it, and a modifier that returns null
 * leaves the text unchanged, e.g. "x" through one returning null and one returning "y" ends as
 * "y". With no extensions registered the source comes back as given.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterSessionId
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * An extension for the IDE to amend the cell source before execution.
 */
interface PreExecutionSourceModifier {
  companion object {
    val EP_NAME: ExtensionPointName<PreExecutionSourceModifier> = ExtensionPointName.create(
      "com.intellij.jupyter.core.jupyter.connections.execution.preExecutionSourceModifier")

    fun amendSource(
      project: Project,
      sessionId: JupyterSessionId,
      kernelSpec: JupyterKernelSpec,
      source: String,
    ): String {
      return EP_NAME.extensionList.fold(source) { accumulatedSource, modifier ->
        modifier.amendSource(project, sessionId, kernelSpec, accumulatedSource) ?: accumulatedSource
      }
    }
  }

  /**
   * Return null to keep the incoming source.
   */
  fun amendSource(
    project: Project,
    sessionId: JupyterSessionId,
    kernelSpec: JupyterKernelSpec,
    source: String,
  ): String?
}

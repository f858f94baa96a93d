/*
 * Runtime settings backed by a session, where the kernel spec is always read from that session
 * instead of being stored.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec

sealed interface JupyterNotebookRuntimeSettingsWithSession : JupyterNotebookRuntimeSettings, WithSession {
  override val kernelSpec: JupyterKernelSpec
    get() = session.kernelSpec
}

/*
 * Pairs a notebook session identifier with a kernel identifier and a path string, compared by
 * value.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelId
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId

data class JupyterSessionData(val sessionId: JupyterNotebookSessionId, val kernelId: JupyterKernelId, val path: String)

/*
 * Lists the ways a managed server may run Python, each with a display name.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.config

import com.intellij.openapi.util.NlsSafe

enum class JupyterPythonExecutionMode(@NlsSafe val optionName: String) {
  AUTO("Auto"),
  JUPYTERLAB("JupyterLab"),
  IPYKERNEL("IPyKernel"),
}

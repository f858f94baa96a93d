/*
 * Lists the ways a Python Jupyter backend can be started, each with a display name.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.config

import com.intellij.openapi.util.NlsSafe

enum class JupyterPythonStartOption(@NlsSafe val optionName: String) {
  IPYKERNEL("IPyKernel"), JUPYTERLAB("JupyterLab"), AUTO("Auto")
}

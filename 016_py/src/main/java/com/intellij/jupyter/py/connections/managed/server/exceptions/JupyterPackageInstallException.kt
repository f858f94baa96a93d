/*
 * Carries a PyError as a handled Jupyter start failure and leaves the base message empty.
 */
package com.intellij.jupyter.py.connections.managed.server.exceptions

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterStartHandledException
import com.jetbrains.python.errorProcessing.PyError

class JupyterPackageInstallException(
  val error: PyError,
) : JupyterStartHandledException("")

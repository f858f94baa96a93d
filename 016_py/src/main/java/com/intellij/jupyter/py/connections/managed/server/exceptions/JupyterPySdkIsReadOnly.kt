/*
 * Handled Jupyter start failure whose localized message takes the read-only error text, then the
 * package name, as its bundle arguments.
 */
package com.intellij.jupyter.py.connections.managed.server.exceptions

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterStartHandledException
import com.intellij.jupyter.py.utils.JupyterPyBundle

class JupyterPySdkIsReadOnly(
  readOnlyErrorMessage: String,
  packageName: String,
) : JupyterStartHandledException(
  message = JupyterPyBundle.message(
    key = "jupyter.python.sdk.read.only.error",
    readOnlyErrorMessage,
    packageName
  )
)

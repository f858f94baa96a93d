/*
 * Wraps a PyError in a JupyterStartHandledException subtype so the error travels with the
 * exception.
 */
package com.intellij.jupyter.py.connections.managed.server.exceptions

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterStartHandledException
import com.jetbrains.python.errorProcessing.PyError

/**
 * Code that catches this exception reads the wrapped PyError through the error property.
 */
class JupyterManagedPackageInstallException(val error: PyError) : JupyterStartHandledException("")

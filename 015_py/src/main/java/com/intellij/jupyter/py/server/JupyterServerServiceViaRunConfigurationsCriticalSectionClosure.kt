/*
 * Holds a mutable map from each module to one JupyterExecution; a second put for a module replaces
 * the first.
 */
package com.intellij.jupyter.py.server

import com.intellij.jupyter.core.jupyter.server.JupyterExecution
import com.intellij.openapi.module.Module

class JupyterServerServiceViaRunConfigurationsCriticalSectionClosure internal constructor() {
  val executions: MutableMap<Module, JupyterExecution> = HashMap()
}

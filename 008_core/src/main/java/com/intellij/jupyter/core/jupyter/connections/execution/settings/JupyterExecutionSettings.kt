/*
 * Defines execution settings, currently one flag about stopping executions on failure.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.settings

interface JupyterExecutionSettings {
  val stopExecutionsOnFailure: Boolean
}

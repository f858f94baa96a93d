/*
 * Implements execution settings as a plain value with stopExecutionsOnFailure defaulting to true.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.settings

class JupyterExecutionSettingsImpl(
  override val stopExecutionsOnFailure: Boolean = true
) : JupyterExecutionSettings

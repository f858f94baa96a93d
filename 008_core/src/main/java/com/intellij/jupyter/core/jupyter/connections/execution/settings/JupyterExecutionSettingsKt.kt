/*
 * Provides the shared default execution settings, reachable from Java through
 * JupyterExecutionSettingsKt.
 */
@file:JvmName("JupyterExecutionSettingsKt")

package com.intellij.jupyter.core.jupyter.connections.execution.settings

val defaultJupyterExecutionSettings: JupyterExecutionSettings = JupyterExecutionSettingsImpl()

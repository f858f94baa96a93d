/*
 * Nullable mutable holder for per-path module states and a server list.
 */
package com.intellij.jupyter.core.jupyter.connections

data class JupyterConnectionParametersState(
  var moduleParameters: MutableMap<String, ModuleState>? = null,
  var knownRemoteServers: MutableList<ModuleState>? = null
)

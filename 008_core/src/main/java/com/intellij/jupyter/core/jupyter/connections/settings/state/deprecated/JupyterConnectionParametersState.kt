/*
 * Holds the older per-module server entries, keyed by module path, plus a list of remote server
 * entries.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.state.deprecated

import org.jetbrains.annotations.ApiStatus

@Deprecated("Used for migration old configs to new one")
@ApiStatus.ScheduledForRemoval
data class JupyterConnectionParametersState(
  var moduleParameters: Map<String, ModuleState>? = null,
  var knownRemoteServers: List<ModuleState>? = null,
)

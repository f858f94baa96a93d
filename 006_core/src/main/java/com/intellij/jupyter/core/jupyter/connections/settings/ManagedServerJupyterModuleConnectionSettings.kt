/*
 * Sealed marker interface: its implementations must be in this module and package.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

sealed interface ManagedServerJupyterModuleConnectionSettings : JupyterModuleConnectionSettings

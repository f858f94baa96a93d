/*
 * Sealed sub-kind of managed-server settings; every implementer must share this module and
 * package.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

sealed interface ClassicManagedServerJupyterModuleConnectionSettings : ManagedServerJupyterModuleConnectionSettings

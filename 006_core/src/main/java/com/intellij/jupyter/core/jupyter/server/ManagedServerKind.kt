/*
 * Reads the managed server mode from a registry key, compares it upper-cased with the entry names,
 * and falls back to LEGACY for any value that matches none.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.openapi.util.registry.Registry

enum class ManagedServerKind {
    LEGACY,
    EXTENDED,
    RUN_CONF;

    companion object {
        @JvmStatic
        fun get(): ManagedServerKind {
            val registryValue = Registry.get("jupyter.managed.server.kind").asString().uppercase()
            return entries.firstOrNull { it.name == registryValue } ?: LEGACY
        }
    }
}

/*
 * Maps the selected option of the "jupyter.core.managed.ipykernel" registry key to a start option
 * by matching its text.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.openapi.util.registry.Registry

enum class JupyterPyStartOption(
    val registryValue: String
) {
    IPYKERNEL("IPyKernel"),
    JUPYTERLAB("JupyterLab"),
    AUTO("Auto");


    companion object{

        fun getFromRegistryValue(): JupyterPyStartOption {
            val registryValue = Registry.get("jupyter.core.managed.ipykernel")

            // Any selected option that matches no entry's text falls back to AUTO.
            return entries.firstOrNull { it.registryValue == registryValue.selectedOption } ?: AUTO
        }
    }


}

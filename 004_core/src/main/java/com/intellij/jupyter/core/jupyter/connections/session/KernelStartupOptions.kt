/*
 * Session start options plus a kernel identifier, with every session option property delegated to
 * the wrapped instance.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterKernelId

data class KernelStartupOptions(
    val sessionStartupOptions: SessionStartupOptionsImpl,
    val kernelId: JupyterKernelId
) : SessionStartupOptions by sessionStartupOptions

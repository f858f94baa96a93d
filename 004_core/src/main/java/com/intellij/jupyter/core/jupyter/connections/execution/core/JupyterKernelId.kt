package com.intellij.jupyter.core.jupyter.connections.execution.core

/**
 * Jupyter kernel id
 */
@JvmInline
value class JupyterKernelId(val id: String)

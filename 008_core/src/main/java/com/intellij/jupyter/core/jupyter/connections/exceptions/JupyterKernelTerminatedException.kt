/*
 * Execution error for a terminated kernel, with an empty message.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

class JupyterKernelTerminatedException : JupyterExecutionException("")

/*
 * Message-only exception outside the JupyterExecutionException hierarchy, so it has no dialog
 * hook.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

open class JupyterStartHandledException(msg: String) : Exception(msg)

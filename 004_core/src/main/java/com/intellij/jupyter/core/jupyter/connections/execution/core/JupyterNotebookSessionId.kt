/*
 * Gives session ids their own type over a plain string.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import kotlin.jvm.JvmInline

@JvmInline
value class JupyterNotebookSessionId(val id: String)

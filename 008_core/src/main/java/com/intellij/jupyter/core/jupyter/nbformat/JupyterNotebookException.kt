/*
 * Unchecked notebook error that can optionally wrap a cause.
 */
package com.intellij.jupyter.core.jupyter.nbformat

open class JupyterNotebookException(message: String, t: Throwable? = null) : RuntimeException(message, t)

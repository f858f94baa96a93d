package com.intellij.jupyter.core.jupyter.nbformat

/**
 * A functional interface, so a listener for JupyterEvent can be written as a Kotlin lambda.
 */
fun interface JupyterChangeListener : JupyterEventListener {

  fun onEvent(event: JupyterEvent)
}

package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutput
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.ThreeState

/**
 * An extension point used to identify output messages that can appear not only in response
 * to an associated input message, but also during the execution of the following code.
 */
interface AsyncOutputDetector {
  companion object {
    val EP: ExtensionPointName<AsyncOutputDetector> =
      ExtensionPointName.create("com.intellij.jupyter.core.jupyter.asyncOutputDetector")

    /**
     * Extensions are asked in registration order and the first non-UNSURE answer wins; later
     * extensions are then never called. If none decides or none is registered, the output is
     * treated as not async.
     */
    fun isAsyncOutput(output: JupyterOutput, hasOutputInCurrentSession: Boolean): Boolean {
      return EP.extensionList
               .fold(ThreeState.UNSURE) { state, next ->
                 if (state == ThreeState.UNSURE)
                   next.isAsyncOutput(output, hasOutputInCurrentSession)
                 else state
               }
               .takeIf { it != ThreeState.UNSURE }
               ?.toBoolean() ?: false
    }
  }

  /**
   * Return UNSURE to let the next registered detector decide.
   */
  fun isAsyncOutput(output: JupyterOutput, hasOutputInCurrentSession: Boolean): ThreeState
}

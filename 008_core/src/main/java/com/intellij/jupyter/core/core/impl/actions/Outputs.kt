/*
 * Common view of cell outputs; outputs may be null when released.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs

sealed interface Outputs {
  val outputs: JupyterOutputs?
}

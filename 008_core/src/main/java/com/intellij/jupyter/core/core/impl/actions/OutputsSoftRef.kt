/*
 * Holds cell outputs through a soft reference, so outputs becomes null once the garbage collector
 * clears it under memory pressure.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import java.lang.ref.SoftReference

class OutputsSoftRef(outputs: JupyterOutputs): Outputs {
  private val softRef = SoftReference(outputs)
  override val outputs: JupyterOutputs?
    get() = softRef.get()
}

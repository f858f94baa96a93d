/*
 * Holds cell outputs by strong reference, so outputs is never null.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs

data class OutputsCopy(override val outputs: JupyterOutputs): Outputs

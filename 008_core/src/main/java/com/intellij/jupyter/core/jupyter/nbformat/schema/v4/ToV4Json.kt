/*
 * Converts outputs to nbformat v4 JSON by wrapping a fresh Jackson array in a JupyterOutputsBase
 * bound to the v4 output schema and letting each output copy itself into it; the raw array is
 * returned.
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema.v4

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase

fun JupyterOutputs.toV4Json(): ArrayNode {
  val array = jackson.createArrayNode()
  val result = JupyterOutputsBase(array, V4JupyterOutputSchema)
  for (output in outputs) {
    output.copyTo(result, null)
  }
  return array
}

fun JupyterOutput.toV4Json(): ObjectNode {
  val array = jackson.createArrayNode()
  val result = JupyterOutputsBase(array, V4JupyterOutputSchema)
  copyTo(result, null)
  // The one copied output is the array's only element, so index 0 holds it.
  return array[0] as ObjectNode
}

/*
 * Contract for a single cell output: its type, its JSON form, optional text for copying, and
 * copying itself into another output list.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ObjectNode

interface JupyterOutput {
  val outputType: JupyterOutputType
  val json: ObjectNode
  val textForCopy: String?
    get() = null

  fun copyTo(outputs: JupyterOutputs, indexOfDisplay: Int?): NotebookEvent.OutputCreated
}

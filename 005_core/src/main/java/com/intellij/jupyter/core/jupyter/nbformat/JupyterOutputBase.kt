/*
 * Base for one output stored in a Jackson ObjectNode: the output type is read from that node
 * through the schema on each access, and json is rebuilt by toV4Json each time.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.toV4Json

abstract class JupyterOutputBase(protected val root: ObjectNode = jackson.createObjectNode(), protected val schema: JupyterOutputSchema) : JupyterOutput {
  override val outputType: JupyterOutputType
    get() = schema.getOutputType(root)

  override val json: ObjectNode
    get() = toV4Json()
}

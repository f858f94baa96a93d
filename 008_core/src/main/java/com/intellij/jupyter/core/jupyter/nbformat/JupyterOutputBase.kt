/*
 * Base for outputs backed by a Jackson object node, whose fields are read through a
 * version-specific output schema.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.schema.v4.toV4Json

abstract class JupyterOutputBase(protected val root: ObjectNode = jackson.createObjectNode(),
                                 protected val schema: JupyterOutputSchema) : JupyterOutput {

  /**
   * Both properties are computed on each access, from root and via toV4Json, rather than stored.
   */
  override val outputType: JupyterOutputType get() = schema.getOutputType(root)

  override val json: ObjectNode get() = this.toV4Json()
}

/*
 * Describes a kernel by its names, language, launch arguments and optional metadata.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ObjectNode

interface JupyterKernelSpec {
  val displayName: String
  val language: String
  val name: String
  val argv: List<String>?
  val metadata: ObjectNode?
}

package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * This class is a minimal method of determining the kernel through json.
 * SEE content of 'kernel.json' file in any installed kernel in Jupyter environment
 */
data class JupyterKernelBase(
  override val displayName: String,
  override val language: String,
  override val name: String,

  @Transient
  override val argv: List<String>? = null,
  @Transient
  override val metadata: ObjectNode? = null,
) : JupyterKernelSpec {

  /**
   * Empty companion object, so extension members can be attached to the type itself.
   */
  companion object
}

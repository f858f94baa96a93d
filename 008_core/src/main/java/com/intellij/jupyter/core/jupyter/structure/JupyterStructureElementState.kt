/*
 * Enumerates run states for structure view elements, from idle through completed.
 */
package com.intellij.jupyter.core.jupyter.structure

enum class JupyterStructureElementState {
  NOT_RUNNING,
  RUNNING,
  QUEUED,
  ERROR,
  COMPLETED
}

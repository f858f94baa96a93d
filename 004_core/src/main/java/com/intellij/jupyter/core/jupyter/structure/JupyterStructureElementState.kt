/*
 * Lists the execution states a structure element can be in.
 */
package com.intellij.jupyter.core.jupyter.structure

enum class JupyterStructureElementState {
  NOT_RUNNING, RUNNING, QUEUED, ERROR, COMPLETED
}

/*
 * Separates cell-execution tasks from all other, service, tasks.
 */
package com.intellij.jupyter.core.executor.task

enum class JupyterTaskPurpose {
  CELL_EXECUTION,
  SERVICE
}

package com.intellij.jupyter.core.executor

/**
 * Tag of task
 */
enum class JupyterTaskPurpose {

  /**
   * Task that executes cells in Jupyter Notebooks
   */
  CELL_EXECUTION,

  /**
   * Task that does auxiliary work
   */
  SERVICE,
}

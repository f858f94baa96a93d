package com.intellij.jupyter.core.jupyter.actions

/**
 * Defines the mode of operation for **running** notebook cells
 */
enum class CellRunMode {
  /** Run the selected cell. */
  RUN,

  /** Run the selected cell and select the cell below it. */
  RUN_AND_SELECT_BELOW,
}

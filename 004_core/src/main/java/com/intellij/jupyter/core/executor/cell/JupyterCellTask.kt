/*
 * Declares a task tied to one notebook cell through its interval pointer.
 */
package com.intellij.jupyter.core.executor.cell

import com.intellij.notebooks.visualization.NotebookIntervalPointer

interface JupyterCellTask {
    val cellPointer: NotebookIntervalPointer
}

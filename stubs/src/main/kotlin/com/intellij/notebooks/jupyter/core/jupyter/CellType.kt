// Stand-in for the host's notebook cell kind: the same enum as NotebookCellLines.CellType.
package com.intellij.notebooks.jupyter.core.jupyter

import com.intellij.notebooks.visualization.NotebookCellLines

typealias CellType = NotebookCellLines.CellType

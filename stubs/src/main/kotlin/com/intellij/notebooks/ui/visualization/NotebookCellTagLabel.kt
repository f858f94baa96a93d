// Stand-in for the host's label that shows one tag of a notebook cell.
package com.intellij.notebooks.ui.visualization

import javax.swing.JLabel

open class NotebookCellTagLabel(val tag: String, val cellIndex: Int) : JLabel(tag)

// Stand-in for the host's state of a cell's frame: whether it shows and in which color.
package com.intellij.notebooks.visualization.ui.providers.frame

import java.awt.Color

data class CellFrameState(val isVisible: Boolean = false, val color: Color = Color.GRAY)

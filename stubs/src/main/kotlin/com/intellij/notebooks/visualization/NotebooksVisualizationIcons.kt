// Stand-in for the host's notebook editor icons: blank placeholders.
package com.intellij.notebooks.visualization

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

object NotebooksVisualizationIcons {
  @JvmField val RunAndSelect: Icon = EmptyIcon.create(16)
}

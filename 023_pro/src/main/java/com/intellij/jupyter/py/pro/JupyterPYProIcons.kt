package com.intellij.jupyter.py.pro

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

/** Icons of the Python notebook features; blank placeholders until the icon images are added. */
object JupyterPYProIcons {
  @JvmField
  val JupyterVariablesToolWindow: Icon = EmptyIcon.create(13)
}

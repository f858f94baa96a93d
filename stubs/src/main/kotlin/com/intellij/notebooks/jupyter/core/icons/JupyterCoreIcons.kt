// Stand-in for the host's Jupyter icon set: blank placeholder icons under the names the plug-in uses.
package com.intellij.notebooks.jupyter.core.icons

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

object JupyterCoreIcons {
  @JvmField val CodeCell: Icon = EmptyIcon.create(16)
  @JvmField val MarkdownCell: Icon = EmptyIcon.create(16)
  @JvmField val ImportDataCell: Icon = EmptyIcon.create(16)
  @JvmField val ResultIncorrect: Icon = EmptyIcon.create(16)
  @JvmField val JupyterToolWindow: Icon = EmptyIcon.create(16)
  @JvmField val RestartKernel: Icon = EmptyIcon.create(16)
  @JvmField val JupyterNotebookRunning: Icon = EmptyIcon.create(16)
  @JvmField val StatusBarJupyter: Icon = EmptyIcon.create(16)
  @JvmField val JupyterNotebook: Icon = EmptyIcon.create(16)

  object Server {
    @JvmField val Jupyter_stopped: Icon = EmptyIcon.create(16)
    @JvmField val Jupyter_error: Icon = EmptyIcon.create(16)
    @JvmField val Jupyter_busy: Icon = EmptyIcon.create(16)
    @JvmField val Jupyter_waiting: Icon = EmptyIcon.create(16)
  }
}

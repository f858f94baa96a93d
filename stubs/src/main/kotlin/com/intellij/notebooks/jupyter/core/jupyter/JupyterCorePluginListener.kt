// Stand-in for the host's notebook plug-in listener: the notebook files to reopen once the notebook plug-in is loaded again.
package com.intellij.notebooks.jupyter.core.jupyter

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

object JupyterCorePluginListener {
  val filesToRestore: MutableList<Pair<Project, VirtualFile>> = CopyOnWriteArrayList()
}

// Stand-in for the host Python plug-in's access to the variables of a running Python (for completion).
package com.jetbrains.python.debugger.state

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyFrameAccessor
import javax.swing.tree.TreeNode

interface PyRuntime {
  fun getGlobalPythonVariables(virtualFile: VirtualFile, project: Project): List<TreeNode>?
  fun getFrameVariables(notebookVirtualFile: VirtualFile): XValueChildrenList?
  fun getFrameAccessor(notebookVirtualFile: VirtualFile): PyFrameAccessor?
}

/*
 * Shows a Python frame's variables with top groups placed before and bottom groups after whatever
 * the parent frame class adds, by splitting one children list into three successive node updates.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyStackFrameInfo

class JupyterRemotePyStackFrame(
  project: Project, debugProcess: PyFrameAccessor,
  frameInfo: PyStackFrameInfo, position: XSourcePosition?,
) : PyStackFrame(project, debugProcess, frameInfo, position) {
  override fun addChildren(node: XCompositeNode, children: XValueChildrenList?) {
    val topGroups = XValueChildrenList()
    children?.topGroups?.forEach { topGroups.addTopGroup(it) }
    // Passing false tells the node more entries will follow; a null children list still sends an
    // empty batch here and below.
    node.addChildren(topGroups, false)

    super.addChildren(node, children)

    val bottomGroups = XValueChildrenList()
    children?.bottomGroups?.forEach { bottomGroups.addBottomGroup(it) }
    node.addChildren(bottomGroups, false)
  }
}

package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.py.debugger.remote.dap.Scope
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueGroup
import kotlinx.coroutines.runBlocking

/**
 * A scope of a frame (locals, globals) shown as a group; its variables are requested from the
 * kernel only when the group is expanded.
 */
internal class JupyterRemoteDebuggerAdapterLoadFrameGroupNodeClosure(
  private val scope: Scope,
  private val adapter: JupyterRemoteDebuggerAdapter,
  name: String,
) : XValueGroup(name) {
  override fun computeChildren(node: XCompositeNode) {
    // runBlocking holds the calling thread until the kernel returns the scope's variables.
    val variables = runBlocking { adapter.getVariables(scope.variablesReference) }
    val children = XValueChildrenList()
    for (variable in variables) {
      // Each value also gets the scope's variables reference, alongside its own data and the debug
      // process.
      children.add(JupyterRemotePyDebugValue(variable, scope.variablesReference, adapter.debugProcess))
    }
    // true marks this list as the last one, so the node expects no more children.
    node.addChildren(children, true)
  }
}

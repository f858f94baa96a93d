// Stand-in for the host Python plug-in's global variables of a running Python: their values and the tree that shows them.
package com.jetbrains.python.debugger.state

import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree

data class PythonGlobalVariables(val values: XValueChildrenList?, val tree: XDebuggerTree?)

package com.intellij.jupyter.py.environment

import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyFrameAccessor

/**
 * Holds the [PyFrameAccessor] provided by the Python debugger together with the variables list obtained through it.
 */
data class JupyterEnvironmentState(val frameAccessor: PyFrameAccessor, val pythonVariablesList: XValueChildrenList?)

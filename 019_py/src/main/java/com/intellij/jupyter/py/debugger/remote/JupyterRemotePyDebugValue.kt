/*
 * Adapts a DAP Variable to PyDebugValue, trimming single quotes from both ends of its value so
 * that 'abc' shows as abc. The value counts as expandable only when variablesReference is
 * positive.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.py.debugger.remote.dap.Variable
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor

class JupyterRemotePyDebugValue(
    variable: Variable,
    val parentReference: Int,
    frameAccessor: PyFrameAccessor
) : PyDebugValue(
    variable.name,
    variable.type,
    null,
    variable.value.trim('\''),
    variable.variablesReference > 0,
    null,
    false,
    false,
    false,
    null,
    frameAccessor
) {
    /**
     * Keeps the DAP reference that identifies the variable's children; 0 marks a value without
     * children.
     */
    internal val variableReference = variable.variablesReference
}

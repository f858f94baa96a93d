/*
 * Value holder that pairs a variables frame accessor with a Python global-variables state, using
 * data-class equality over both.
 */
package com.intellij.jupyter.py.editor.completion

import com.intellij.jupyter.py.variables.JupyterVarsFrameAccessor
import com.jetbrains.python.debugger.state.PythonGlobalVariables

data class JupyterEnvState(val frameAccessor: JupyterVarsFrameAccessor,
                           val pythonVariablesState: PythonGlobalVariables)

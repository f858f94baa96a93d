/*
 * Toggle action that, via the shared sort-by base, orders the variables view by variable type.
 */
package com.intellij.jupyter.py.variables.toolwindow.actions

import com.intellij.jupyter.py.variables.toolwindow.JupyterVarsSortingSettings

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class PyJupyterVarsSortByTypeAction : PythonJupyterVarsSortByAction(JupyterVarsSortingSettings.SortBy.VARIABLE_TYPE) {
}

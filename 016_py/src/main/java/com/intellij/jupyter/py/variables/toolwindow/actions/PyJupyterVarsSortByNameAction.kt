/*
 * Toggle action that, via the shared sort-by base, orders the variables view by variable name.
 */
package com.intellij.jupyter.py.variables.toolwindow.actions

import com.intellij.jupyter.py.variables.toolwindow.JupyterVarsSortingSettings

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class PyJupyterVarsSortByNameAction : PythonJupyterVarsSortByAction(JupyterVarsSortingSettings.SortBy.VARIABLE_NAME) {
}
